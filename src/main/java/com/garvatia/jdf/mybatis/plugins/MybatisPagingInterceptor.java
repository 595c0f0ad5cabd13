/*
 * Pages SELECT queries whose parameter is a MybatisPage. Before the real query it builds a count
 * query with the page's dialect from the statement's SQL, runs it on its own connection and stores
 * the total on the page. It then lets the query run with the page's wrapped parameter object and
 * RowBounds in place of the page. mergeParameters binds the count statement's placeholders from
 * the BoundSql in the same order the statement's own parameters resolve. Calls that are not
 * SELECTs, do not carry a MybatisPage, or have no ResultHandler pass through unchanged.
 */
package com.garvatia.jdf.mybatis.plugins;

import com.garvatia.jdf.web.ui.paging.mybatis.MybatisPage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.property.PropertyTokenizer;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyBatis拦截实现分页的拦截器。
 * <p><strong>注意</strong>：分页核心功能类。原理是先做总数统计查询，以获得分页的总记录数；然后再以分页对象的RowBounds
 * 执行原始查询，总数统计查询使用的是Jdbc接口进行的底层实现；</p>
 * <p>实际使用过程中需要MyBatis配置文件中<em>&lt;plugins/&gt;</em>标签下配置该拦截器的实现类。</p>
 */
@Intercepts({
    // Matches the four-argument Executor.query, so args holds the statement, parameter, RowBounds
    // and ResultHandler at indexes 0 to 3.
    @Signature(
        type = Executor.class,
        method = "query",
        args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}
    )
})
public class MybatisPagingInterceptor implements Interceptor {

    private static final Logger logger = LoggerFactory.getLogger(MybatisPagingInterceptor.class);

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object[] args = invocation.getArgs();
        logger.debug("Parameters of Executor's method [query]. Args: [" + Arrays.toString(args) + "].");
        MappedStatement mappedStatement = (MappedStatement) args[0];
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        if (!SqlCommandType.SELECT.equals(sqlCommandType)) {
            logger.warn("Sql command type isn't SELECT, so ignore doing page. Sql command type: [" + sqlCommandType + "].");
            return invocation.proceed();
        }
        Object arg1 = args[1];
        if (!(arg1 instanceof MybatisPage)) {
            logger.warn("Object of args[1] isn't MybatisPage, so ignore doing page.");
            return invocation.proceed();
        }
        ResultHandler resultHandler = (ResultHandler) args[3];
        // Queries issued without a handler are not paged even when they carry a MybatisPage; the
        // MybatisPage itself is then passed on as the parameter.
        if (resultHandler == null) {
            logger.warn("ResultHandler is null, so return.");
            return invocation.proceed();
        }
        MybatisPage mybatisPage = (MybatisPage) arg1;
        Object parameterObject = mybatisPage.getParameterObject();
        logger.debug("Parameter object is null? [" + (parameterObject == null) + "].");
        // The SQL is bound against the wrapped parameter object, not the page, so dynamic SQL sees
        // the caller's real properties.
        BoundSql boundSql = mappedStatement.getBoundSql(parameterObject);
        logger.debug("Bound sql: [" + boundSql.getSql() + "].");
        Configuration config = mappedStatement.getConfiguration();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // 获取配置的环境信息
            Environment env = config.getEnvironment();
            // The count runs on a separate connection taken from the environment's DataSource, not
            // on the session's own connection; it, the statement and the result set are closed in the
            // finally block.
            Transaction tr = env.getTransactionFactory().newTransaction(env
                .getDataSource().getConnection(), false);
            conn = tr.getConnection();
            // 获取分页总数SQL
            String countSql = mybatisPage.getPageDialect().getCountSql(boundSql.getSql().trim());
            // The count SQL must keep the original placeholders in the same number and order,
            // because they are bound from the original BoundSql's parameter mappings.
            ps = conn.prepareStatement(countSql);
            // 获取参数映射Id
            String id = mappedStatement.getParameterMap().getId();
            logger.debug("ParameterMap's id: [" + id + "].");
            // 合并参数对象到预编译语句（原始BoundSql带有<foreach>等的附加参数）
            mergeParameters(config, ps, boundSql, id);
            rs = ps.executeQuery();
            // Only the first column of the first row is read. When the count query returns no row,
            // the page's total is left unchanged.
            if (rs.next()) {
                int totalRecordsCount = rs.getInt(1);
                logger.info("Total record count: [" + totalRecordsCount + "]. count sql: [" + countSql + "].");
                mybatisPage.setTotalRecordsCount(totalRecordsCount);
            }
            logger.debug("Finish doing page.");
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        logger.debug("set args for query method.");
        // args and invocation.getArgs() are the same array, so these writes change what proceed
        // passes to the executor. The real parameter object replaces the page, and the page's
        // RowBounds replaces the caller's, which applies the page's offset and limit to the query.
        invocation.getArgs()[1] = parameterObject;
        invocation.getArgs()[2] = mybatisPage.getRowBounds();
        logger.debug("actually query parameters. { " + Arrays.toString(invocation.getArgs()) + " }.");
        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    // No configuration properties are read.
    @Override
    public void setProperties(Properties properties) {

    }

    // Binds each IN parameter mapping to JDBC index i + 1 on the count statement; id is used only
    // in the error message. Mappings with other modes are logged and left unbound.
    private void mergeParameters(Configuration config, PreparedStatement ps, BoundSql boundSql, String id) throws SQLException {
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        if (parameterMappings != null) {
            Object parameterObject = boundSql.getParameterObject();
            logger.debug("get parameter object from BoundSql object.");
            logger.debug("parameter object is null? [" + (parameterObject == null) + "].");
            TypeHandlerRegistry typeHandlerRegistry = config.getTypeHandlerRegistry();
            logger.debug("get TypeHandlerRegistry object from Configuration.");
            logger.debug("TypeHandlerRegistry object is null? [" + (typeHandlerRegistry == null) + "].");
            for (int i = 0; i < parameterMappings.size(); i++) {
                ParameterMapping parameterMapping = parameterMappings.get(i);
                Object v = null;
                switch (parameterMapping.getMode()) {
                    case IN: {
                        String property = parameterMapping.getProperty();
                        // The tokenizer's name is the first path segment, such as "item" for
                        // "item.name"; it is used below for foreach-generated names.
                        String name = new PropertyTokenizer(property).getName();
                        if (parameterObject == null) {
                            v = null;
                        } else if (typeHandlerRegistry != null && typeHandlerRegistry.hasTypeHandler(parameterObject.getClass())) {
                            v = parameterObject;
                        } else if (boundSql.hasAdditionalParameter(property)) {
                            v = boundSql.getAdditionalParameter(property);
                        } else if (property.startsWith("__frch_") && boundSql.hasAdditionalParameter(name)) {
                            v = boundSql.getAdditionalParameter(name);
                            if (v != null) {
                                v = config.newMetaObject(v).getValue(property.substring(name.length()));
                            }
                        } else {
                            MetaObject metaObject = config.newMetaObject(parameterObject);
                            if (metaObject != null) {
                                v = metaObject.getValue(property);
                            }
                        }
                        TypeHandler typeHandler = parameterMapping.getTypeHandler();
                        // A mapping without a TypeHandler cannot be bound, so the count fails with
                        // an ExecutorException that names the property and the statement id.
                        if (typeHandler == null) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("There was no TypeHandler found for parameter ");
                            sb.append(property);
                            sb.append(" of statement ");
                            sb.append(id);
                            throw new ExecutorException(sb.toString());
                        }
                        logger.debug("parameter's index: [" + i + "], value: [" + v + "].");
                        typeHandler.setParameter(ps, i + 1, v, parameterMapping.getJdbcType());
                        break;
                    }
                    default:
                        logger.info("Mode of ParameterMapping: [" + parameterMapping.getMode() + "].");
                }
            }
        }
    }
}
