/*
 * Exposes one configured Integer page size as a singleton Spring bean, so other beans can inject
 * the number directly. Spring sets pageSize first; afterPropertiesSet then rejects null, zero or
 * negative values before getObject hands the value out.
 */
package com.garvatia.jdf.web.ui.paging.factory;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * create default page size
 */
public class PageSizeFactoryBean implements FactoryBean, InitializingBean {

	private Integer pageSize;

	public final void setPageSize(final Integer pageSize) {

		this.pageSize = pageSize;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.FactoryBean#getObject()
	 */
	@Override
	public Object getObject() throws Exception {

		// The same boxed reference is returned on every call, which matches isSingleton returning
		// true.
		return this.pageSize;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.FactoryBean#getObjectType()
	 */
	@Override
	public Class getObjectType() {

		return Integer.class;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.FactoryBean#isSingleton()
	 */
	@Override
	public boolean isSingleton() {

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		// A size of 0 or -5 fails here, so the container never exposes a non-positive page size.
		if (this.pageSize == null || this.pageSize <= 0) {
			throw new IllegalArgumentException(
					"page size must be greater than 0.");
		}

	}

}
