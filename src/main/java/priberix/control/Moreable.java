/*
 * Callback pair for lists that load further items on demand.
 */
package priberix.control;

public	interface Moreable {
	// 加载更多信息的通用接口
	public	void		onMore();
	public	void		onMoreComplete();
	
}
