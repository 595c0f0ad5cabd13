/*
 * Intercepts every Executor.update call and, for INSERT statements whose select-key statement
 * renders empty SQL, swaps in a SequenceKeyGenerator before the insert proceeds. The generator is
 * built once per statement id and registered in the MyBatis Configuration under that id plus
 * SequenceKeyGenerator.SEQUENCE_KEY_SUFFIX. Later inserts reuse it. Because a MappedStatement
 * cannot be changed, rebuild copies it with the new generator, and the copy replaces the first
 * invocation argument for that call only. Spring must call afterPropertiesSet after the setters,
 * since it checks the required keys and fills the default prefix and suffix that getIdName relies
 * on.
 */
package com.garvatia.jdf.mybatis.plugins;

import com.garvatia.jdf.mybatis.executor.keygen.SequenceKeyGenerator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.StringUtils;

/**
 * <pre>
 * Interceptor working in chain of Executor.update, parsing MappedStatement in args.
 * For INSERT statements whose select key has no SQL, the KeyGenerator is replaced
 * with a SequenceKeyGenerator and the MappedStatement is rebuilt.
 *
 */
@Intercepts({@Signature(method = "update", type = Executor.class, args = {MappedStatement.class, Object.class})})
public class SequenceKeyGenerateInterceptor implements Interceptor, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(SequenceKeyGenerateInterceptor.class);
    // Required; together with insertKey, updateKey and selectKey it is passed unchanged into each
    // SequenceKeyInfo that intercept builds.
    private String namespace;
    private String insertKey;
    private String updateKey;
    private String selectKey;
    // Wrapped around the entity's simple class name by getIdName; blank values become "PK_" and
    // "_Id" in afterPropertiesSet.
    private String sequenceKeyPrefix;
    private String sequenceKeySuffix;
    // Step passed to each new SequenceKeyInfo; it defaults to 1, and afterPropertiesSet rejects
    // values below 1.
    private int incrementBy = 1;

    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    public void setInsertKey(final String insertKey) {
        this.insertKey = insertKey;
    }

    public void setUpdateKey(final String updateKey) {
        this.updateKey = updateKey;
    }

    public void setSelectKey(final String selectKey) {
        this.selectKey = selectKey;
    }

    public void setSequenceKeyPrefix(final String sequenceKeyPrefix) {
        this.sequenceKeyPrefix = sequenceKeyPrefix;
    }

    public void setSequenceKeySuffix(final String sequenceKeySuffix) {
        this.sequenceKeySuffix = sequenceKeySuffix;
    }

    public void setIncrementBy(final int incrementBy) {
        this.incrementBy = incrementBy;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The checks run in field order and stop at the first failure; hasText also treats
        // whitespace-only strings as missing, so "  " fails just like null.
        if (!StringUtils.hasText(this.namespace)) {
            throw new IllegalArgumentException("Property 'namespace' cannot be null.");
        } else if (!StringUtils.hasText(this.insertKey)) {
            throw new IllegalArgumentException("Property 'insertKey' cannot be null.");
        } else if (!StringUtils.hasText(this.updateKey)) {
            throw new IllegalArgumentException("Property 'updateKey' cannot be null.");
        } else if (!StringUtils.hasText(this.selectKey)) {
            throw new IllegalArgumentException("Property 'selectKey' cannot be null.");
        } else if (this.incrementBy < 1) {
            throw new IllegalArgumentException("Property 'incrementBy' cannot be less than 1.");
        }

        // Defaults are applied only after validation succeeds; with both left unset, an entity
        // class named User yields the id name PK_User_Id.
        if (!StringUtils.hasText(this.sequenceKeyPrefix)) {
            this.sequenceKeyPrefix = "PK_";
        }

        if (!StringUtils.hasText(this.sequenceKeySuffix)) {
            this.sequenceKeySuffix = "_Id";
        }
    }

    @Override
    public Object intercept(final Invocation invocation) throws Throwable {
        // retrieve the parameters of Executor#update method.
        final Object[] args = invocation.getArgs();
        logger.debug("Args of update method in Executor.class. { " + Arrays.toString(args) + " }");
        // Per the @Signature, args[0] is the MappedStatement and args[1] the parameter object;
        // replacing args[0] below changes what the rest of the chain receives.
        final MappedStatement mappedStatement = (MappedStatement) args[0];
        final SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();

        logger.debug("SQL command type: [" + sqlCommandType + "].");

        // UPDATE and DELETE statements also arrive here, because MyBatis routes them through
        // Executor.update, so only INSERT is processed further.
        if (!SqlCommandType.INSERT.equals(sqlCommandType)) {
            logger.debug("SQL command type isn't INSERT, so ignore.");
            return invocation.proceed();
        }

        final KeyGenerator keyGenerator = mappedStatement.getKeyGenerator();
        // Statements with no generated key or with JDBC generated keys keep their generator. Any
        // other generator is read by reflection and must declare keyStatement and executeBefore on
        // its own class, as MyBatis's select-key generator does, or getDeclaredField throws
        // NoSuchFieldException.
        if (keyGenerator instanceof NoKeyGenerator || keyGenerator instanceof Jdbc3KeyGenerator) {
            return invocation.proceed();
        }
        final MappedStatement keyMappedStatement = (MappedStatement) this.getField(keyGenerator, "keyStatement");
        // The select-key SQL is rendered with a null parameter; a blank result marks the statement
        // as one whose key comes from a sequence.
        final String sql = keyMappedStatement.getBoundSql(null).getSql();

        logger.info("select key SQL: [" + sql + "].");

        // if SQL configured by user, so nothing to be done.
        if (StringUtils.hasText(sql)) {
            return invocation.proceed();
        }

        final Configuration config = mappedStatement.getConfiguration();
        // There is one generator per mapped statement id, so every insert through the same
        // statement shares the registered generator.
        final String keyOfKG = mappedStatement.getId() + SequenceKeyGenerator.SEQUENCE_KEY_SUFFIX;
        logger.debug("the key of KeyGenerator is: [" + keyOfKG + "].");

        // The Configuration keeps the original statement, so each call repeats the checks above;
        // once a generator is registered, only its creation is skipped.
        if (config.hasKeyGenerator(keyOfKG)) {
            // use previously built SequenceKeyGenerator
            logger.info("the KeyGenerator of key: [" + keyOfKG + "] is found. So reuse it.");
            args[0] = this.rebuild(mappedStatement, config.getKeyGenerator(keyOfKG));
        } else {
            // build a new SequenceKeyGenerator for current statement.
            logger.info("create a new KeyGenerator which key is: [" + keyOfKG + "].");
            // executeBefore is carried over from the replaced generator into the new one.
            final Boolean executeBefore =
                    (Boolean) this.getField(keyGenerator, "executeBefore");

            logger.info("copy original properties of KeyGenerator object.");

            // args[1] must be non-null because getIdName reads its class; for a HashMap parameter
            // and the default affixes, the id name becomes PK_HashMap_Id.
            final String idName = this.getIdName(args[1]);
            logger.debug("id name: [" + idName + "].");

            final SequenceKeyGenerator.SequenceKeyInfo keyInfo =
                    new SequenceKeyGenerator.SequenceKeyInfo(idName, this.namespace, this.insertKey, this.updateKey,
                            this.selectKey);
            keyInfo.setIncrementBy(this.incrementBy);
            logger.info(keyInfo.toString());
            final SequenceKeyGenerator sequenceKeyGenerator =
                    new SequenceKeyGenerator(keyMappedStatement, keyInfo, executeBefore);
            // Locking the shared Configuration and checking again keeps addKeyGenerator from being
            // called twice for one key, which MyBatis's strict map rejects with an exception.
            synchronized (config) {
                // A concurrent first insert may have registered its generator meanwhile.
                if (!config.hasKeyGenerator(keyOfKG)) {
                    config.addKeyGenerator(keyOfKG, sequenceKeyGenerator);
                }
            }
            invocation.getArgs()[0] = this.rebuild(mappedStatement, sequenceKeyGenerator);
        }

        return invocation.proceed();
    }

    @Override
    public Object plugin(final Object target) {
        // Plugin.wrap proxies the target only when it implements Executor, the type named in
        // @Intercepts; other targets come back unchanged.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(final Properties properties) {
        System.out.println(properties);
    }

    /**
     * <pre>
     * Rebuild MappedStatement using new injecting KeyGenerator, because MappedStatement is immutable.
     */
    private MappedStatement rebuild(final MappedStatement mappedStatement,
                                    final KeyGenerator keyGenerator) {
        // Only the id, SQL source, command type and the properties set below carry into the copy.
        // The result is not registered in the Configuration, so it lives only for the current
        // invocation.
        final String id = mappedStatement.getId();
        final SqlSource sqlSource = mappedStatement.getSqlSource();
        final Configuration config = mappedStatement.getConfiguration();
        final SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
        final MappedStatement.Builder builder =
                new MappedStatement.Builder(config, id, sqlSource, sqlCommandType);

        builder.keyGenerator(keyGenerator);
        builder.cache(mappedStatement.getCache());
        builder.fetchSize(mappedStatement.getFetchSize());
        builder.flushCacheRequired(mappedStatement.isFlushCacheRequired());
        builder.keyProperty(mappedStatement.getKeyProperty());
        builder.parameterMap(mappedStatement.getParameterMap());
        builder.resource(mappedStatement.getResource());
        builder.resultMaps(mappedStatement.getResultMaps());
        builder.resultSetType(mappedStatement.getResultSetType());
        builder.statementType(mappedStatement.getStatementType());
        builder.useCache(mappedStatement.isUseCache());
        builder.timeout(mappedStatement.getTimeout());

        return builder.build();
    }

    /**
     * <pre>
     * Retrieve private or protected field using reflection.
     */
    private Object getField(final Object target, final String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses;
        // setAccessible lets private fields be read.
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * <pre> Get the ID name of current Entity object:
     * prefix + simple class name of the object + suffix.
     */
    protected String getIdName(final Object object) {
        // For example, the default prefix PK_, a parameter whose class is Order and the suffix _Id
        // give PK_Order_Id; a null object throws NullPointerException.
        final StringBuffer id = new StringBuffer();
        id.append(this.sequenceKeyPrefix);
        id.append(object.getClass().getSimpleName());
        id.append(this.sequenceKeySuffix);
        return id.toString();
    }
}
