/*
 * Drives the SaveMirror plugin through the bridge with WebPage, using a fresh temporary folder as
 * the picked tree in each test. A folder must be picked before other calls work: pickFolder opens
 * the picker and pick answers it, which picked() does in one step. The tests cover granting and
 * cancelling, the save cycle, bad names, reuse of a root that already holds saves, and a revoked
 * grant.
 */
package com.solrebex.scarletchainsfallenathena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SaveMirrorPluginTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private WebPage page;
	private File folder;

	@Before
	public void setUp() throws Exception {
		page = new WebPage();
		folder = tmp.getRoot();
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void pickFolderGrantsAndMakesTheSubfolder() throws Exception {
		page.call("pickFolder", "{}");
		assertTrue(page.pick(folder).contains("\"ok\":true"));
		assertTrue(new File(folder, "ScarletChains").isDirectory());
	}

	@Test
	public void cancelledPickIsNotOk() throws Exception {
		page.call("pickFolder", "{}");
		assertTrue(page.pick(null).contains("\"ok\":false"));
		assertTrue(page.call("status", "{}").contains("\"configured\":false"));
	}

	private void picked() throws Exception {
		page.call("pickFolder", "{}");
		page.pick(folder);
	}

	@Test
	public void writeListReadStatusRemove() throws Exception {
		picked();
		// The test expects the name slot 1 to be stored with its space turned into an underscore,
		// in the ScarletChains subfolder, with the .fjsave.txt suffix.
		File file = new File(folder, "ScarletChains/slot_1.fjsave.txt");
		page.call("write", "{name:'slot 1',data:'a longer save'}");
		// The second, shorter write must replace the file wholly, since a leftover tail of the
		// longer text would make the read differ from short.
		page.call("write", "{name:'slot 1',data:'short'}");
		assertEquals("short", read(file));
		assertTrue(page.call("list", "{}").contains("\"names\":[\"slot_1\"]"));
		assertTrue(page.call("read", "{name:'slot 1'}").contains("\"data\":\"short\""));
		assertTrue(page.call("status", "{}").contains("\"configured\":true,\"files\":1"));
		page.call("remove", "{name:'slot 1'}");
		assertFalse(file.exists());
		// Removing a name that is already gone still reports success.
		assertTrue(page.call("remove", "{name:'slot 1'}").contains("\"success\":true"));
	}

	@Test
	public void rejectsEmptyNameAndUnknownFile() throws Exception {
		picked();
		assertTrue(page.call("write", "{name:'',data:'x'}").contains("not configured"));
		assertTrue(page.call("read", "{name:'nothing'}").contains("not found"));
	}

	@Test
	public void rootWithSavesIsUsedInPlace() throws Exception {
		// A save already at the root of the picked folder makes the plugin use the root itself
		// instead of a ScarletChains subfolder.
		Files.write(new File(folder, "old.fjsave.txt").toPath(), "kept".getBytes("UTF-8"));
		picked();
		assertTrue(page.call("read", "{name:'old'}").contains("\"data\":\"kept\""));
	}

	@Test
	public void revokedGrantIsNotConfigured() throws Exception {
		picked();
		android.net.Uri tree = page.activity.getContentResolver().getPersistedUriPermissions().get(0).getUri();
		// Dropping the persisted grant makes the plugin report itself unconfigured and refuse
		// writes.
		page.activity.getContentResolver().releasePersistableUriPermission(tree,
			android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		assertTrue(page.call("status", "{}").contains("\"configured\":false"));
		assertTrue(page.call("write", "{name:'a',data:'x'}").contains("not configured"));
	}
}
