/*
 * Runs the library against the example Spring context, which the class-level setup opens once and
 * shares with every test along with the template and the keys of five stored names (ann, bob, cid,
 * dan, eve). The paging tests count on those five rows and their keys 1 to 5. Two tests swap or
 * borrow shared MyBatis configuration and put back what they change.
 */
package com.garvatia.jdf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garvatia.jdf.mybatis.SqlSessionTemplate;
import com.garvatia.jdf.mybatis.executor.keygen.SequenceKeyGenerator;
import com.garvatia.jdf.web.ui.paging.AbstractPageImpl;
import com.garvatia.jdf.web.ui.paging.Page;
import com.garvatia.jdf.web.ui.paging.mybatis.MybatisPage;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The library's jobs through the example's Spring context, which stores five names first.
 */
public class ExampleTest {
    private static ClassPathXmlApplicationContext context;
    private static SqlSessionTemplate template;
    /**
     * Filled in insert order by storeNames(), so keys.get(0) is ann's key.
     */
    private static final List<Long> keys = new ArrayList<Long>();

    @BeforeClass
    public static void storeNames() {
        context = new ClassPathXmlApplicationContext("example/applicationContext.xml");
        template = context.getBean(SqlSessionTemplate.class);
        for (String name : new String[] {"ann", "bob", "cid", "dan", "eve"}) {
            Item item = new Item();
            item.setName(name);
            template.insert("item.insert", item);
            // The insert has set the Item's id by this point, so it is read back after the call.
            keys.add(item.getId());
        }
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    /**
     * Page whose query parameter is a map with a single "names" entry listing the given names.
     */
    private static MybatisPage namesPage(int currentPage, int pageSize, String... names) {
        MybatisPage page = new MybatisPage(new H2PageDialect(), currentPage, pageSize);
        page.setParameterObject(Collections.singletonMap("names", Arrays.asList(names)));
        return page;
    }

    private static Page plainPage(int currentPage, int pageSize) {
        // A page that is not a MybatisPage and returns no records, so the tests can see what the
        // template returns in its place.
        AbstractPageImpl page = new AbstractPageImpl(new H2PageDialect()) {
            public List<?> getRecords() {
                return null;
            }
        };
        page.setCurrentPage(currentPage);
        page.setPageSize(pageSize);
        return page;
    }

    @Test
    public void insertsTakeTheirKeysFromANewSequence() {
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), keys);
        // Five inserts used values 1 to 5, so the sequence's stored next value for PK_Item_Id is
        // 6.
        assertEquals(6L, template.selectOne("sequence.select", "PK_Item_Id"));
    }

    @Test
    public void pagedForeachQueryFillsThePage() {
        // Page 2 of size 1 over four rows holds the second, cid with key 3; totalSize is (4+1-1)/1
        // = 4, so 2 > 1 gives a previous page and 2 < 4 a next one.
        MybatisPage page = namesPage(2, 1, "ann", "cid", "dan", "eve");
        // selectOne hands back the very page object it was given.
        assertSame(page, template.selectOne("item.selectByNames", page));
        assertEquals("[3 cid]", page.getRecords().toString());
        assertEquals(4, page.getTotalRecordsCount());
        assertEquals(4, page.getTotalSize());
        assertTrue(page.getPrevPageAvailable());
        assertTrue(page.getNextPageAvailable());
    }

    /**
     * A pool's connection: close() keeps it open, and what it opens is listed.
     */
    private static Object pooled(final Object target, final Class<?> type, final List<Object> opened) {
        // Calls to close() are swallowed, so the real connection stays open as in a pool; every
        // other call goes to the target and its result is recorded.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getName().equals("close")) {
                return null;
            }
            Object result = method.invoke(target, args);
            // The raw result is recorded before any wrapping, so the Connections in opened are the
            // real ones that the clean-up loop can really close.
            opened.add(result);
            // Connections are wrapped in turn, so the statements they open are recorded as well
            // and closing them through the proxy does nothing.
            return result instanceof Connection ? pooled(result, Connection.class, opened) : result;
        });
    }

    @Test
    public void pagedQueryClosesItsCountStatementOnAPooledConnection() throws Exception {
        Configuration config = context.getBean(SqlSessionFactory.class).getConfiguration();
        Environment env = config.getEnvironment();
        List<Object> opened = new ArrayList<Object>();
        // The configuration is shared with the other tests, so the original environment is put
        // back in the finally block.
        config.setEnvironment(new Environment("pool", env.getTransactionFactory(),
                (DataSource) pooled(env.getDataSource(), DataSource.class, opened)));
        try {
            template.selectOne("item.selectByNames", namesPage(1, 2, "ann"));
        } finally {
            config.setEnvironment(env);
        }
        // Because closing the connection was swallowed, a statement shows as closed only if the
        // paged query closed it itself.
        for (Object o : opened) {
            if (o instanceof Statement) {
                assertTrue(((Statement) o).isClosed());
            }
        }
        // Closes the real connections the proxies kept open.
        for (Object o : opened) {
            if (o instanceof Connection) {
                ((Connection) o).close();
            }
        }
    }

    @Test
    public void concurrentKeysFromOneSequenceDiffer() throws Exception {
        Configuration config = context.getBean(SqlSessionFactory.class).getConfiguration();
        final MappedStatement insert = config.getMappedStatement("item.insert");
        // Uses the sequence name PK_Other_Id rather than PK_Item_Id.
        SequenceKeyGenerator.SequenceKeyInfo keyInfo =
                new SequenceKeyGenerator.SequenceKeyInfo("PK_Other_Id", "sequence", "insert", "update", "select");
        keyInfo.setIncrementBy(1);
        final SequenceKeyGenerator generator =
                new SequenceKeyGenerator(config.getMappedStatement("item.insert!selectKey"), keyInfo, true);
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<Long>> ids = new ArrayList<Future<Long>>();
        // Forty key requests on eight threads, each filling a fresh Item's id.
        for (int i = 0; i < 40; i++) {
            ids.add(threads.submit(() -> {
                Item item = new Item();
                generator.processBefore(null, insert, null, item);
                return item.getId();
            }));
        }
        Set<Long> distinct = new HashSet<Long>();
        for (Future<Long> id : ids) {
            // get() waits for each task and rethrows any failure it hit.
            distinct.add(id.get());
        }
        threads.shutdown();
        // Forty distinct ids means no two concurrent requests got the same value.
        assertEquals(40, distinct.size());
    }

    @Test
    public void plainPageComesBackAsNewMybatisPage() {
        // The plain page has no "names" parameter; the assertions expect the query to cover all
        // five stored rows.
        Page page = (Page) template.selectOne("item.selectByNames", plainPage(3, 2));
        assertTrue(page instanceof MybatisPage);
        assertEquals(3, page.getCurrentPage());
        assertEquals(2, page.getPageSize());
        assertEquals("[5 eve]", page.getRecords().toString());
        // (5+2-1)/2 = 3 pages; page 3 starts at offset (3-1)*2 = 4 and holds only eve, and 3 < 3
        // fails, so there is no next page.
        assertEquals(3, page.getTotalSize());
        assertFalse(page.getNextPageAvailable());
    }

    @Test
    public void selectListReturnsThePagesRows() {
        // selectList returns only the page's rows: the first two of bob, cid, dan, then rows 3 and
        // 4 of all five.
        assertEquals("[2 bob, 3 cid]", template.selectList("item.selectByNames", namesPage(1, 2, "bob", "cid", "dan")).toString());
        assertEquals("[3 cid, 4 dan]", template.selectList("item.selectByNames", plainPage(2, 2)).toString());
    }

    @Test
    public void contextHandsOutThePageSize() {
        assertEquals(Integer.valueOf(2), context.getBean("pageSize"));
    }
}
