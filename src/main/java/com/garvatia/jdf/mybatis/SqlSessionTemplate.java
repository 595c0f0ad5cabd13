/*
 * Extends the Spring MyBatis session template so that a Page or MybatisPage passed as the
 * parameter turns a one-row query into a paged query. selectOne runs the statement with a result
 * handler, stores the collected rows on the page and calls compute(), then returns the page
 * instead of a single row. selectList hands Page arguments to selectOne and returns only the
 * records. Every other parameter goes through the inherited behavior unchanged.
 */
package com.garvatia.jdf.mybatis;

import com.garvatia.jdf.web.ui.paging.Page;
import com.garvatia.jdf.web.ui.paging.helper.PageHelper;
import com.garvatia.jdf.web.ui.paging.mybatis.MybatisPage;

import java.util.List;

import org.apache.ibatis.executor.result.DefaultResultHandler;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.dao.support.PersistenceExceptionTranslator;

/**
 * <p>SqlSession模板。</p>
 * <p>注意：本模板支持分页的实现后需要在MyBatis配置文件中配置拦截器，才能真正实现分页执行。</p>
 */
public class SqlSessionTemplate extends org.mybatis.spring.SqlSessionTemplate {
    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory) {
        super(sqlSessionFactory);
    }

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType) {
        super(sqlSessionFactory, executorType);
    }

    public SqlSessionTemplate(SqlSessionFactory sqlSessionFactory, ExecutorType executorType, PersistenceExceptionTranslator exceptionTranslator) {
        super(sqlSessionFactory, executorType, exceptionTranslator);
    }

    /**
     * 执行MyBatis返回结果只有一条记录的查询统计方法
     * @param statement 执行的SQL
     * @param parameter SQL参数，扩展了支持分页两个对象：MybatisPage和Page。
     * @return 结果分页对象
     */
    @Override
    public Object selectOne(String statement, Object parameter) {
        if (parameter != null) {
            if (parameter instanceof MybatisPage) {
                MybatisPage page = (MybatisPage)parameter;
                // Selecting through a ResultHandler means the executor's query receives a non-null
                // handler, which the paging interceptor requires before it counts rows and applies
                // the page's RowBounds. The rows are collected here rather than returned.
                DefaultResultHandler resultHandler = new DefaultResultHandler();
                select(statement, page, resultHandler);
                page.setRecords(resultHandler.getResultList());
                // compute() is called only after the query has run and the records have been set.
                page.compute();
                return page;
            } else if (parameter instanceof Page) {
                // A plain Page is converted into a MybatisPage that carries the same dialect,
                // current page and page size. This new object, not the caller's Page, is filled
                // and returned.
                MybatisPage page = PageHelper.newProxy(MybatisPage.class,
                        ((Page) parameter).getPageDialect(),
                                ((Page) parameter).getCurrentPage(),
                                ((Page) parameter).getPageSize());
                DefaultResultHandler resultHandler = new DefaultResultHandler();
                select(statement, page, resultHandler);
                page.setRecords(resultHandler.getResultList());
                page.compute();
                return page;
            }
        }
        return super.selectOne(statement, parameter);
    }

    @Override
    public List<?> selectList(String statement, Object parameter) {
        // A Page is handled through selectOne; for a Page argument this method returns the records
        // of the page that selectOne filled.
        if (parameter != null && parameter instanceof Page) {
            return ((Page) selectOne(statement, parameter)).getRecords();
        } else {
            return super.selectList(statement, parameter);
        }
    }
}
