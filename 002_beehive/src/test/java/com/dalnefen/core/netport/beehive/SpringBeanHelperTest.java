/*
 * Checks that SpringBeanHelper finds the test beans however its context arrives: from a classpath
 * folder, pattern or file, from disk, or through setApplicationContext, where only the first
 * context given is kept.
 */
package com.dalnefen.core.netport.beehive;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringBeanHelperTest {

	/**
	 * SpringBeanHelper.cx is static, so clearing it after each test stops one test's context from
	 * answering the next.
	 */
	@After
	public void reset() {
		SpringBeanHelper.cx = null;
	}

	private static void assertLoaded() {
		assertNotNull(SpringBeanHelper.getBean("NetTest"));
		assertNotNull(SpringBeanHelper.getBean("NetAlias"));
		assertNull(SpringBeanHelper.getBean("renamed"));
		assertNull(SpringBeanHelper.getBean("missing"));
	}

	@Test
	public void initFromClasspathFolderOrFile() {
		// null, a folder with or without a slash, a wildcard and a single file must all yield the
		// same beans; cx is cleared each round so each form loads anew.
		for (String path : new String[] { null, "config/spring/", "config/spring/*", "config/spring", "config/spring/beans.xml" }) {
			SpringBeanHelper.cx = null;
			SpringBeanHelper.init(path);
			assertLoaded();
		}
	}

	@Test
	public void initFileSystemFromDisk() throws Exception {
		String dir = new File("target/test-classes/config/spring").getAbsolutePath();
		new SpringBeanHelper().initFileSystem(dir + "/");
		assertLoaded();
	}

	@Test
	public void setApplicationContextKeepsFirstContext() {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("config/spring/beans.xml");
		new SpringBeanHelper().setApplicationContext(ctx);
		assertSame(ctx, SpringBeanHelper.cx);
		assertLoaded();
		new SpringBeanHelper().setApplicationContext(new ClassPathXmlApplicationContext());
		assertSame(ctx, SpringBeanHelper.cx);
	}
}
