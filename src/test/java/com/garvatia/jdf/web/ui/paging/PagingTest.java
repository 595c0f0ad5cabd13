/*
 * Checks the page figures and line numbers that compute() and the line iterator derive, the
 * building of a MybatisPage through PageHelper.newProxy, and the refusal of page numbers and sizes
 * below one. The helper fills a page by hand in the order the query path does, so these checks
 * need no database.
 */
package com.garvatia.jdf.web.ui.paging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garvatia.jdf.example.H2PageDialect;
import com.garvatia.jdf.web.ui.paging.factory.PageSizeFactoryBean;
import com.garvatia.jdf.web.ui.paging.helper.PageHelper;
import com.garvatia.jdf.web.ui.paging.mybatis.MybatisPage;

import java.util.Arrays;

import org.junit.Test;

public class PagingTest {

    /** Fills the page as the interceptor and SqlSessionTemplate do: count, records, compute(). */
    private static MybatisPage filled(int currentPage, int pageSize, int total, String... records) {
        MybatisPage page = new MybatisPage(new H2PageDialect(), currentPage, pageSize);
        page.setTotalRecordsCount(total);
        page.setRecords(Arrays.asList(records));
        // compute() runs last because it reads the total count and page size already set.
        page.compute();
        return page;
    }

    @Test
    public void pageFiguresAndLineNumbers() {
        // totalSize is (5+2-1)/2 = 3; page 2 has pages on both sides.
        MybatisPage page = filled(2, 2, 5, "c", "d");
        assertEquals(5, page.getTotalRecordsCount());
        assertEquals(3, page.getTotalSize());
        assertTrue(page.getPrevPageAvailable());
        assertTrue(page.getNextPageAvailable());
        PageLineIterator<Integer> lines = page.getPageLineIterator();
        assertEquals(Integer.valueOf(3), lines.getFirstLineNumber());
        assertEquals(Integer.valueOf(4), lines.getLastLineNumber());
        assertEquals(Integer.valueOf(5), lines.getNextLineNumber());
        assertEquals(Integer.valueOf(3), lines.next());
        assertEquals(Integer.valueOf(4), lines.next());
        assertFalse(lines.hasNext());

        // The last page holds one record, so its first and last line are both 5, and 3 < 3 leaves
        // no next page.
        MybatisPage last = filled(3, 2, 5, "e");
        assertFalse(last.getNextPageAvailable());
        lines = last.getPageLineIterator();
        assertEquals(Integer.valueOf(5), lines.getFirstLineNumber());
        assertEquals(Integer.valueOf(5), lines.getLastLineNumber());
        assertEquals(Integer.valueOf(5), lines.next());
        assertFalse(lines.hasNext());

        // A zero count gives (0+2-1)/2 = 0 pages, so page 1 has neither a previous nor a next
        // page.
        MybatisPage empty = filled(1, 2, 0);
        assertEquals(0, empty.getTotalSize());
        assertFalse(empty.getPrevPageAvailable());
        assertFalse(empty.getNextPageAvailable());
    }

    @Test
    public void newProxyBuildsAPageFromTheConstructorArguments() {
        // The extra arguments are passed on to the MybatisPage constructor, giving page 2 of size
        // 3.
        MybatisPage page = PageHelper.newProxy(MybatisPage.class, new H2PageDialect(), 2, 3);
        assertEquals(2, page.getCurrentPage());
        assertEquals(3, page.getPageSize());
        // Without constructor arguments newProxy refuses to build the page.
        assertThrows(IllegalArgumentException.class, () -> PageHelper.newProxy(MybatisPage.class));
    }

    @Test
    public void pageNumberAndSizeBelowOneAreRefused() throws Exception {
        // compute() divides by the page size, which these checks keep above zero.
        assertThrows(IllegalArgumentException.class, () -> new MybatisPage(new H2PageDialect(), 0, 2));
        assertThrows(IllegalArgumentException.class, () -> new MybatisPage(new H2PageDialect(), 1, 0));
        PageSizeFactoryBean pageSize = new PageSizeFactoryBean();
        pageSize.setPageSize(0);
        // The refusal comes from afterPropertiesSet(), not from the setter.
        assertThrows(IllegalArgumentException.class, pageSize::afterPropertiesSet);
    }
}
