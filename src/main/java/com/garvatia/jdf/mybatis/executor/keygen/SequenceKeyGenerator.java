/*
 * Assigns a key property on an insert's parameter from a table-backed counter that is kept through
 * three mapped statements (select, insert, update) named in a SequenceKeyInfo. On the chosen hook
 * it reads the counter row on its own auto-commit connection. If no row exists it creates one with
 * the insert statement; otherwise it advances the row with the update statement. It then writes
 * the value it read, or 1 for a new row, into the parameter. The stored value is that number plus
 * incrementBy, set on every int, long or String-typed writable property of a freshly created
 * statement parameter object.
 */
package com.garvatia.jdf.mybatis.executor.keygen;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.ExecutorException;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.RowBounds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

/**
 * 此类主要用于序列的处理。
 */
public class SequenceKeyGenerator implements KeyGenerator {

    private static final Logger logger = LoggerFactory.getLogger(SequenceKeyGenerator.class);

    /**
     * 序列主键名字后缀。
     */
    public static final String SEQUENCE_KEY_SUFFIX = "!sequenceKey";

    /**
     * Holds the names of the counter statements, the counter id passed to the select, and the step
     * added when the counter is stored.
     */
    private SequenceKeyInfo keyInfo;
    private boolean executeBefore;
    /**
     * Only its key property is read: the name of the property on the insert parameter that
     * receives the generated value.
     */
    private MappedStatement keyStatement;

    /**
     * executeBefore decides which hook does the work: true assigns the key before the insert runs,
     * false after it. Either way the sequence is read and advanced under one lock for all
     * generators, so that concurrent inserts never take the same value.
     */
    public SequenceKeyGenerator(MappedStatement keyStatement, SequenceKeyInfo keyInfo, boolean executeBefore) {
        this.keyInfo = keyInfo;
        this.keyStatement = keyStatement;
        this.executeBefore = executeBefore;
    }

    /**
     * Active only when executeBefore is true, so the key is on the parameter before the insert
     * statement runs.
     */
    @Override
    public void processBefore(Executor executor, MappedStatement ms, Statement stmt, Object parameter) {
        if (executeBefore) {
            synchronized (SequenceKeyGenerator.class) {
                processGeneratedKeys(executor, ms, stmt, parameter);
            }
        }
    }

    /**
     * Active only when executeBefore is false; the key is then set on the parameter after the
     * insert has been executed.
     */
    @Override
    public void processAfter(Executor executor, MappedStatement ms, Statement stmt, Object parameter) {
        if (!executeBefore) {
            synchronized (SequenceKeyGenerator.class) {
                processGeneratedKeys(executor, ms, stmt, parameter);
            }
        }
    }

    /**
     * Returns without any effect when the parameter is null, when the key statement has no key
     * property, or when the parameter has no setter for it. It also does nothing when the select
     * statement named by namespace and selectKey is not registered, because the whole
     * read-and-advance sits inside that check. A SQLException from opening, querying or closing is
     * rethrown as ExecutorException.
     */
    private void processGeneratedKeys(Executor executor, MappedStatement ms, Statement stmt, Object parameter) {
        try {
            Configuration config = ms.getConfiguration();
            if (parameter != null) {
                String keyProperty = keyStatement.getKeyProperty();
                MetaObject metaParam = config.newMetaObject(parameter);
                if (keyProperty != null && metaParam.hasSetter(keyProperty)) {
                    // Default used when the counter row does not exist yet: the insert then stores
                    // 1 + incrementBy and the parameter receives 1.
                    Long id = 1L;
                    Connection conn = null;
                    Executor keyExecutor = null;
                    try {
                        Environment env = config.getEnvironment();
                        logger.info("Begin sequence increment transaction. environment id: [" + env.getId() + "].");
                        conn = env.getDataSource().getConnection();
                        // Uses a separate connection from the DataSource with an auto-commit
                        // transaction, so the counter change is committed whether or not the
                        // caller's insert later commits or rolls back.
                        keyExecutor = config.newExecutor(env.getTransactionFactory().newTransaction(conn, true), ExecutorType.SIMPLE);
                        MappedStatement mappedStatement;
                        String selectKey = keyInfo.getNamespace() + "." + keyInfo.getSelectKey();
                        if (config.hasStatement(selectKey)) {
                            // The counter id from SequenceKeyInfo is the only select parameter.
                            // RowBounds.DEFAULT returns every matching row, so a duplicate counter
                            // row is detected below.
                            List<Object> list = keyExecutor.query(config.getMappedStatement(selectKey),
                                    keyInfo.getId(), RowBounds.DEFAULT,
                                    Executor.NO_RESULT_HANDLER);
                            if (list.isEmpty()) {
                                String insertKey = keyInfo.getNamespace() + "." + keyInfo.getInsertKey();
                                if (config.hasStatement(insertKey)) {
                                    mappedStatement = config.getMappedStatement(insertKey);
                                } else {
                                    throw new ExecutorException("no key statement was found. key: [" + insertKey + "].");
                                }
                            } else {
                                // More than one row means the counter id is not unique; in that
                                // case the key is left unset and nothing is written.
                                if (list.size() > 1) {
                                    throw new ExecutorException("Select statement of SequenceKeyGenerator returned more than one value.");
                                }
                                // Example: the select returns 41 and incrementBy is 1, so the
                                // update stores 42 and the insert parameter's key property
                                // receives 41.
                                id = ((Number)list.get(0)).longValue();
                                String updateKey = keyInfo.getNamespace() + "." + keyInfo.getUpdateKey();
                                if (config.hasStatement(updateKey)) {
                                    mappedStatement = config.getMappedStatement(updateKey);
                                } else {
                                    throw new ExecutorException("no key statement was found. key: [" + updateKey + "].");
                                }
                            }
                            // The statement's parameter type must be instantiable with a
                            // no-argument constructor, because BeanWrapperImpl creates a fresh
                            // instance rather than reusing the caller's parameter.
                            Class<?> parameterType = mappedStatement.getParameterMap().getType();
                            logger.debug("Parameter type: [" + parameterType.getName() + "].");
                            Object parameterObject = new BeanWrapperImpl(parameterType).getWrappedInstance();
                            logger.debug("Parameter object is: [" + parameterObject.getClass().getName() + "].");
                            mergeParameter(config.newMetaObject(parameterObject), id);
                            int i = keyExecutor.update(mappedStatement, parameterObject);
                            logger.debug("update sequence successfully. Effect rows: [" + i + "].");
                            // The key property receives the value read before the increment, not
                            // the value just stored.
                            metaParam.setValue(keyProperty, id);
                        }
                    } finally {
                        // The connection is closed first; the executor is then closed with false,
                        // which means its transaction is not force-rolled back.
                        if (conn != null) {
                            conn.close();
                        }
                        if (keyExecutor != null) {
                            if (!keyExecutor.isClosed()) {
                                keyExecutor.close(false);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new ExecutorException(e);
        }
    }

    /**
     * 为参数对象的所有可写属性赋予序列值。
     * @param metaObject 参数对象的元对象
     * @param id 当前序列值
     */
    private void mergeParameter(MetaObject metaObject, Long id) {
        // Every writable property of the parameter object is filled. A property of any type other
        // than int, long, their wrappers or String throws IllegalArgumentException before the
        // update runs.
        String[] names = metaObject.getSetterNames();
        for (String name : names) {
            Class<?> type = metaObject.getSetterType(name);
            logger.debug("Property. name: [" + name + "], type: [" + type.getName() + "].");
            if (type.isPrimitive()) {
                if (int.class.isAssignableFrom(type)) {
                    // The int cases narrow id with intValue() before adding incrementBy, so a
                    // counter beyond the int range wraps.
                    metaObject.setValue(name, id.intValue() + keyInfo.getIncrementBy());
                } else if (long.class.isAssignableFrom(type)) {
                    metaObject.setValue(name, id + keyInfo.getIncrementBy());
                } else {
                    throw new IllegalArgumentException("Property " + name + "'s type must be int or long.");
                }
            } else if (Integer.class.isAssignableFrom(type)) {
                metaObject.setValue(name, id.intValue() + keyInfo.getIncrementBy());
            } else if (Long.class.isAssignableFrom(type)) {
                metaObject.setValue(name, id + keyInfo.getIncrementBy());
            } else if (String.class.isAssignableFrom(type)) {
                // A String property receives the counter id, the same value passed to the select,
                // rather than the sequence number.
                metaObject.setValue(name, keyInfo.getId());
            } else {
                throw new IllegalArgumentException("The object sequence has only type as string, long or int.");
            }
        }
    }

    /**
     * Identifies one counter: its id, the namespace prefixed to the three statement names, and the
     * step added when storing. The constructor does not set incrementBy, so it stays 0 until
     * setIncrementBy is called; at 0 the stored value equals the value read.
     */
    public static class SequenceKeyInfo {
        private String id;
        private String namespace;
        private String insertKey;
        private String updateKey;
        private String selectKey;
        private int incrementBy;

        public SequenceKeyInfo(String id, String namespace, String insertKey, String updateKey, String selectKey) {
            this.id = id;
            this.namespace = namespace;
            this.insertKey = insertKey;
            this.updateKey = updateKey;
            this.selectKey = selectKey;
        }

        public String getId() {
            return id;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getInsertKey() {
            return insertKey;
        }

        public String getUpdateKey() {
            return updateKey;
        }

        public String getSelectKey() {
            return selectKey;
        }

        public int getIncrementBy() {
            return incrementBy;
        }

        public void setIncrementBy(int incrementBy) {
            this.incrementBy = incrementBy;
        }

        /**
         * Compares all six fields null-safely, so two infos differ even when only incrementBy
         * differs.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SequenceKeyInfo that = (SequenceKeyInfo) o;

            if (incrementBy != that.incrementBy) return false;
            if (id != null ? !id.equals(that.id) : that.id != null) return false;
            if (insertKey != null ? !insertKey.equals(that.insertKey) : that.insertKey != null) return false;
            if (namespace != null ? !namespace.equals(that.namespace) : that.namespace != null) return false;
            if (selectKey != null ? !selectKey.equals(that.selectKey) : that.selectKey != null) return false;
            if (updateKey != null ? !updateKey.equals(that.updateKey) : that.updateKey != null) return false;

            return true;
        }

        /**
         * Combines the same six fields as equals, using the usual multiplier of 31, so infos that
         * are equal also hash equally.
         */
        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
            result = 31 * result + (insertKey != null ? insertKey.hashCode() : 0);
            result = 31 * result + (updateKey != null ? updateKey.hashCode() : 0);
            result = 31 * result + (selectKey != null ? selectKey.hashCode() : 0);
            result = 31 * result + incrementBy;
            return result;
        }

        @Override
        public String toString() {
            return "SequenceKeyInfo{" +
                "id='" + id + '\'' +
                ", namespace='" + namespace + '\'' +
                ", insertKey='" + insertKey + '\'' +
                ", updateKey='" + updateKey + '\'' +
                ", selectKey='" + selectKey + '\'' +
                ", incrementBy=" + incrementBy +
                '}';
        }
    }
}
