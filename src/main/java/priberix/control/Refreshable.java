/*
 * Contract for views that decide whether a refresh is needed, perform it, and report completion.
 */
package priberix.control;

public	interface Refreshable {
	// 返回当前状态是否需要实际刷新
	public	boolean		needRefresh();

	public	void		onRefresh(boolean force);

	public	void		setOnCompleteListener(OnCompleteListener listener);
	
	public interface OnCompleteListener {
		void		onRefreshComplete();
	}
}
