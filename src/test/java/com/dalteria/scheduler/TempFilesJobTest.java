/*
 * Checks that the scheduled job empties the temp folder under the base path, subfolders included.
 * The folder itself and the files beside it stay in place.
 */
package com.dalteria.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalteria.index.CollectionManager;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TempFilesJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void resetBasePath() {
		// The base path is static in CollectionManager, so clearing it after each test keeps this
		// temporary folder from leaking into other tests.
		CollectionManager.setRealBasePath(null);
	}

	@Test
	public void jobEmptiesOnlyTheTempFolder() throws Exception {
		File base = tmp.getRoot();
		File temp = new File(base, CollectionManager.TEMP_DIRECTORY);
		new File(temp, "sub").mkdirs();
		assertTrue(new File(temp, "a.txt").createNewFile());
		assertTrue(new File(temp, "sub/b.txt").createNewFile());
		File kept = tmp.newFile("kept.txt");
		CollectionManager.setRealBasePath(base.getAbsolutePath());

		// The job runs here with a null context.
		new DeleteTempDirFilesJob().execute(null);

		assertTrue(temp.isDirectory());
		// The temp folder still exists after the job and is empty.
		assertEquals(0, temp.list().length);
		// The file next to the temp folder is not touched.
		assertTrue(kept.exists());
	}
}
