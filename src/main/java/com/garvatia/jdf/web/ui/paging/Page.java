package com.garvatia.jdf.web.ui.paging;

import com.garvatia.jdf.dialect.PageDialect;

import java.util.List;

/**
 * Paging contract: getTotalSize counts pages, while getTotalRecordsCount counts records.
 * getRecords holds only the current page's slice of those records.
 */
public interface Page {

    /**
     * return true if next page is available
     *
     * @return boolean
     */
    boolean getNextPageAvailable();

    /**
     * return true if previous page is available
     *
     * @return boolean
     */
    boolean getPrevPageAvailable();

    /**
     * return current page number
     *
     * @return int
     */
    int getCurrentPage();

    /**
     * return count that records displayed in one page
     *
     * @return int
     */
    int getPageSize();

    /**
     * return total size of pages
     *
     * @return int
     */
    int getTotalSize();

    /**
     * return real records of current page
     * records is a part of total records
     *
     * @return List
     */
    public List<?> getRecords();

    /**
     * return total records
     *
     * @return int
     */
    int getTotalRecordsCount();

    /**
     * for display only
     */
    PageLineIterator<Integer> getPageLineIterator();

    /**
     * Get current page's style implementation
     */
    PageDialect getPageDialect();

}
