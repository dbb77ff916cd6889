/*
 * Shows the signs in a grid fed by StarGridAdapter and sends a tap back to Home with the tapped
 * position; its options menu opens Setting.
 */
package com.weldelix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldelix.R;
import com.weldelix.adapter.StarGridAdapter;

/**
 * The twelve signs in a grid. A tap brings Home back at that sign through the "index" extra.
 */
public class DashBoard extends SherlockActivity implements
		AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_dashboard);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new StarGridAdapter(this));
		grid.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.dashboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.setting) {
			startActivity(new Intent(this, Setting.class));
		}
		// Every item is reported as handled, including ids other than setting, which then do
		// nothing.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, Home.class);
		// The grid position is the sign index, so tapping the fifth cell sends 4, which Home uses
		// to pick its page.
		intent.putExtra("index", position);
		startActivity(intent);
	}
}
