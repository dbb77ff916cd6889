/*
 * Abstract list adapter backed by a JSONArray whose entries are JSON objects, with subclasses
 * supplying the views. set, reset, prepend, append and appendById replace or grow data without
 * notifying observers, so callers must call notifyDataSetChanged afterwards.
 */
package priberix.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONArrayAdapter extends BaseAdapter {
	protected Context context;
	public	  JSONArray data;

	public JSONArrayAdapter(Context ctx) {
		context = ctx;
		data	= new JSONArray();
	}

	public void set(JSONArray d){
		data = d;
	}

	public void reset(){
		data = new JSONArray();
	}

	/**
	 * Builds a new array with d first and the old items after it: d [c] and data [a, b] give [c,
	 * a, b]. Entries that are not objects are dropped.
	 */
	public void prepend(JSONArray d){
		JSONArray	old = data;
		data = new JSONArray();
		int i;
		for(i = 0; i < d.length(); i++){
			try {
				data.put(d.getJSONObject(i));
			}catch(JSONException e){
			}
		}
		for(i = 0; i < old.length(); ++i){
			try {
				data.put(old.getJSONObject(i));
			}catch(JSONException e){
			}
		}
	}

	/**
	 * Only ids already in data are checked: data ids {1, 2} plus d ids {2, 3} appends just 3.
	 * Entries missing an id count as the empty string.
	 */
	public void appendById(JSONArray d){
		Set<String> set = new HashSet<String>();
		int		i;
		String	id;
		for(i = 0; i < data.length(); ++i){
			try{
				id = data.getJSONObject(i).optString("id");
				set.add(id);
			}catch(JSONException e){
			}
		}
		for(i = 0; i < d.length(); ++i){
			try{
				id = d.getJSONObject(i).optString("id");
				if(id != null && !set.contains(id)){
					data.put(d.getJSONObject(i));
				}
			}catch(JSONException e){
			}
		}
	}

	public void append(JSONArray d){
		for(int i = 0; i < d.length(); ++i){
			try{
				data.put(d.getJSONObject(i));
			}catch(JSONException e){
			}
		}
	}

    @Override
    public int getCount() {
        return data != null ? data.length() : 0;
    }

    @Override
    public Object getItem(int position) {
    	Object o = null;
    	try{
        	o = data.get(position);
    	}catch(Exception e){
    		
    	}
        return o;
    }

    @Override
    public long getItemId(int position) {
    	long id = 0;
    	try{
    		JSONObject j = (JSONObject)getItem(position);
        	id = j.getLong("id");
    	}catch(Exception e){
    		
    	}
        return id;
    }

}
