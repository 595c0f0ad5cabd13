package com.garvatia.jdf.web.ui.paging;

import java.util.Iterator;

/**
 * PageLineIterator
 */
public interface PageLineIterator<T extends Number> extends Iterator<T> {

    /**
     * return the first line number of current page
     *
     * @return int
     */
    T getFirstLineNumber();

    /**
     * return the last line number of current page
     *
     * @return int
     */
    T getLastLineNumber();

    /**
     * return next page's first line number
     *
     * @return int
     */
    T getNextLineNumber();

}
