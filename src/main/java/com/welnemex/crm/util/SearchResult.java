/*
 * Holds one page of results with paging counts; set totalCount and pageSize before calling
 * calcPagination.
 */
package com.welnemex.crm.util;

import java.util.ArrayList;
import java.util.List;

public class SearchResult<T> {
	public int page;
	public int pageSize = 10; // default page size: 10
	public int pageCount;
	public int totalCount;
	public List<T> list = new ArrayList<T>();

	public int toPageCount() {
		if (pageSize <= 0) {
			throw new IllegalStateException("invalid page size: " + pageSize);
		}
		// Rounds up: 25 items at size 10 give 3 pages.
		return (totalCount + pageSize - 1) / pageSize;
	}
	public void calcPagination() {
		pageCount = toPageCount();
	}
}
