/*
 * Round-trips a folder through CompressZip: zipping into the parent writes a .clock archive named
 * after the folder, a second zip to the same place reports CREATE_FILE_ERROR, and unzipping
 * restores the nested file.
 */
package com.dorvivia.g.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class CompressZipTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderZipsAndUnzipsWithItsName() throws Exception {
		File folder = tmp.newFolder("photos");
		new File(folder, "2012").mkdirs();
		new File(folder, "empty").mkdirs();
		Files.write(new File(folder, "2012/a.jpg").toPath(), "jpeg".getBytes());

		CompressZip zip = new CompressZip();
		assertEquals("SUCCESS", zip.DoZip(folder.getPath(), tmp.getRoot().getPath()));
		File clock = new File(tmp.getRoot(), "photos.clock");
		assertTrue(clock.isFile());
		assertEquals("CREATE_FILE_ERROR", zip.DoZip(folder.getPath(), tmp.getRoot().getPath()));

		File out = tmp.newFolder("out");
		assertEquals("SUCCESS", CompressZip.DoUnzip(clock.getPath(), out.getPath()));
		assertEquals("jpeg", new String(Files.readAllBytes(new File(out, "photos/2012/a.jpg").toPath())));
		// An empty folder must come back from the archive as a directory as well, not only folders
		// that hold files.
		assertTrue(new File(out, "photos/empty").isDirectory());
	}
}
