package com.garvatia.jdf.dialect;

/**
 * 分页数据库方言
 */
public interface PageDialect {

    /**
     * 获得方言名称
     * @return 方言名称
     */
    String getDialectName();

    /**
     * 根据原始Sql获得分页总数Sql
     * @param originalSql 原始Sql
     * @return 分页总数Sql
     */
    String getCountSql(String originalSql);

    /**
     * 根据原始Sql获得分页Sql
     * @param originalSql 原始Sql
     * @return 分页Sql
     */
    String getPagedSql(String originalSql);

    /**
     * 根据当前页号以及每页记录数分页参数数组（占位符对应的参数值）
     * @param pageNo 当前页号
     * @param pageSize 每页记录数
     * @return 分页参数数组的数据
     */
    int[] getPagedParameters(int pageNo, int pageSize);
}
