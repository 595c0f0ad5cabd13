package com.garvatia.jdf.web.ui.paging;

import com.garvatia.jdf.dialect.PageDialect;

import java.util.NoSuchElementException;

/**
 * Base of the Page implementations: holds the page number, page size and total record count, and
 * derives the page figures from them in compute(). Subclasses hold the records.
 */
public abstract class AbstractPageImpl implements Page {
    private final PageDialect pageDialect;
    private int currentPage;
    private int pageSize;
    private int totalRecordsCount;
    private int totalSize;
    private boolean prevPageAvailable;
    private boolean nextPageAvailable;

    public AbstractPageImpl(PageDialect pageDialect) {
        this.pageDialect = pageDialect;
    }

    /**
     * Derives the number of pages and the previous/next availability from the current page, the
     * page size and the total record count.
     */
    public void compute() {
        this.totalSize = (this.totalRecordsCount + this.pageSize - 1) / this.pageSize;
        this.prevPageAvailable = this.currentPage > 1;
        this.nextPageAvailable = this.currentPage < this.totalSize;
    }

    public boolean getNextPageAvailable() {
        return nextPageAvailable;
    }

    public boolean getPrevPageAvailable() {
        return prevPageAvailable;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getTotalRecordsCount() {
        return totalRecordsCount;
    }

    public void setTotalRecordsCount(int totalRecordsCount) {
        this.totalRecordsCount = totalRecordsCount;
    }

    public PageDialect getPageDialect() {
        return pageDialect;
    }

    /**
     * Iterates the line numbers of the records on this page, counted from 1 across all pages.
     */
    public PageLineIterator<Integer> getPageLineIterator() {
        final int first = (this.currentPage - 1) * this.pageSize + 1;
        final int end = first + getRecords().size();
        return new PageLineIterator<Integer>() {
            private int line = first;

            public Integer getFirstLineNumber() {
                return first;
            }

            public Integer getLastLineNumber() {
                return end - 1;
            }

            public Integer getNextLineNumber() {
                return first + pageSize;
            }

            public boolean hasNext() {
                return line < end;
            }

            public Integer next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return line++;
            }
        };
    }
}
