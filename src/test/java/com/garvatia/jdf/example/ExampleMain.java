/*
 * Stores each command-line name through the context's SqlSessionTemplate and prints the key the
 * insert filled into its Item, then reads the matching rows back page by page, numbering every row
 * across pages and printing each page's figures; the context is closed in the finally block even
 * when a step throws.
 */
package com.garvatia.jdf.example;

import com.garvatia.jdf.mybatis.SqlSessionTemplate;
import com.garvatia.jdf.web.ui.paging.PageLineIterator;
import com.garvatia.jdf.web.ui.paging.mybatis.MybatisPage;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stores the names given as arguments, printing the key the sequence gave each, then prints every
 * page of them.
 */
public class ExampleMain {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example/applicationContext.xml");
        try {
            SqlSessionTemplate template = context.getBean(SqlSessionTemplate.class);
            for (String name : args) {
                Item item = new Item();
                item.setName(name);
                template.insert("item.insert", item);
                System.out.println("stored " + name + " with key " + item.getId());
            }
            // The cast needs the "pageSize" bean to be an Integer.
            int pageSize = (Integer) context.getBean("pageSize");
            MybatisPage page;
            int pageNo = 1;
            // The loop body runs at least once; with a count of 3 and size 2, compute() gives
            // (3+2-1)/2 = 2 pages, so page 2 reports no next page and ends the loop.
            do {
                // pageNo++ hands this pass its number and readies the next one.
                page = new MybatisPage(new H2PageDialect(), pageNo++, pageSize);
                page.setParameterObject(Collections.singletonMap("names", Arrays.asList(args)));
                // The call fills this page in place with its records and figures, which the lines
                // below read.
                template.selectOne("item.selectByNames", page);
                PageLineIterator<Integer> lines = page.getPageLineIterator();
                for (Object record : page.getRecords()) {
                    System.out.println(lines.next() + ". " + record);
                }
                System.out.println("page " + page.getCurrentPage() + " of " + page.getTotalSize() + ", "
                        + page.getTotalRecordsCount() + " in all, previous: " + page.getPrevPageAvailable()
                        + ", next: " + page.getNextPageAvailable());
            } while (page.getNextPageAvailable());
        } finally {
            context.close();
        }
    }
}
