/*
 * Checks that afterPropertiesSet() refuses a SequenceKeyGenerateInterceptor with a blank statement
 * name or an increment below one.
 */
package com.garvatia.jdf.mybatis.plugins;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SequenceKeyGenerateInterceptorTest {

    /**
     * Sets every statement name, so each case below changes only the property under test.
     */
    private static SequenceKeyGenerateInterceptor configured() {
        SequenceKeyGenerateInterceptor interceptor = new SequenceKeyGenerateInterceptor();
        interceptor.setNamespace("sequence");
        interceptor.setInsertKey("insert");
        interceptor.setUpdateKey("update");
        interceptor.setSelectKey("select");
        return interceptor;
    }

    @Test
    public void blankStatementNameOrIncrementBelowOneIsRefused() {
        SequenceKeyGenerateInterceptor blank = configured();
        // A name of only whitespace counts as blank.
        blank.setUpdateKey(" ");
        assertThrows(IllegalArgumentException.class, blank::afterPropertiesSet);
        SequenceKeyGenerateInterceptor zero = configured();
        zero.setIncrementBy(0);
        assertThrows(IllegalArgumentException.class, zero::afterPropertiesSet);
    }
}
