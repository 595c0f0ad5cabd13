/*
 * Exposes a single Page object from whatever type implements it.
 */
package com.garvatia.jdf.web.ui.paging.tags;

import com.garvatia.jdf.web.ui.paging.Page;

public interface PageParam {
	Page getPage();
}
