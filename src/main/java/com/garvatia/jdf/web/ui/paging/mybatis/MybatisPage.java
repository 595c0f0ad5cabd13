/*
 * Carries one page of a MyBatis query: the page number and size checked in the constructor, the
 * query's parameter object and the fetched records. getRowBounds has the page dialect turn number
 * and size into the offset and limit MyBatis uses.
 */
package com.garvatia.jdf.web.ui.paging.mybatis;

import com.garvatia.jdf.dialect.PageDialect;
import com.garvatia.jdf.web.ui.paging.AbstractPageImpl;

import java.util.Collections;
import java.util.List;

import org.apache.ibatis.session.RowBounds;

public class MybatisPage extends AbstractPageImpl{
	private List<?> records;
	private Object parameterObject;
	
	public MybatisPage(PageDialect pageDialect,int currentPage,int pageSize){
		super(pageDialect);
		if(currentPage < 1){
			throw new IllegalArgumentException("currentPage param must be greater than 0.");
		}
		if(pageSize < 1){
			throw new IllegalArgumentException("pageSize param must be greater than 0.");
		}
		this.setCurrentPage(currentPage);
		this.setPageSize(pageSize);
	}
	
	public void setRecords(List<?> records) {
		// Null is stored as an empty list, so after this call getRecords never yields null.
		if(records != null){
			this.records = records;
		}else{
			this.records = Collections.emptyList();
		}
	}
	
	public List<?> getRecords() {
		return records;
	}

	public RowBounds getRowBounds() {
		// Element 0 becomes the RowBounds offset and element 1 its limit.
		int[] pagedParameters = this.getPageDialect().getPagedParameters(this.getCurrentPage(), this.getPageSize());
		return new RowBounds(pagedParameters[0],pagedParameters[1]);
	}

	public Object getParameterObject() {
		return this.parameterObject;
	}

	public void setParameterObject(Object parameterObject) {
		this.parameterObject = parameterObject;
	}
}
