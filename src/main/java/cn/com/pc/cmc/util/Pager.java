/*
 * Holds one page of results with its page number, size and total row count, and derives the number
 * of pages.
 */
package cn.com.pc.cmc.util;

import java.util.List;

/**
 * 分页结果
 */
public class Pager<T> {
	private int pageNo;
	private int pageSize;
	private int total;
	private List<T> resultList;

	public int getPageNo() {
		return pageNo;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public List<T> getResultList() {
		return resultList;
	}
	public void setResultList(List<T> resultList) {
		this.resultList = resultList;
	}
	public int getPageCount() {
		// Rounds up: a total of 21 with size 10 gives (21+9)/10 = 3. A size below 1 gives 0
		// instead of dividing by zero.
		return pageSize < 1 ? 0 : (total + pageSize - 1) / pageSize;
	}
}
