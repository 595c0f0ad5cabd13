package com.garvatia.jdf.example;

import com.garvatia.jdf.dialect.PageDialect;

/**
 * The example's own paging dialect for H2: the count wraps the original SQL, and the paged
 * parameters are the offset and the page size.
 */
public class H2PageDialect implements PageDialect {

    public String getDialectName() {
        return "h2";
    }

    public String getCountSql(String originalSql) {
        return "select count(*) from (" + originalSql + ") t";
    }

    public String getPagedSql(String originalSql) {
        return originalSql + " offset ? rows fetch next ? rows only";
    }

    public int[] getPagedParameters(int pageNo, int pageSize) {
        return new int[] {(pageNo - 1) * pageSize, pageSize};
    }
}
