/*
 * Keeps named text save files in a user-chosen storage folder through the Storage Access
 * Framework, exposed to the web layer as SaveMirror. pickFolder opens the system tree picker;
 * pickResult persists read/write access and stores the tree URI in private preferences. Every
 * other call re-checks that URI through treeUri and acts as unconfigured once the grant is gone.
 * dataDir then picks the folder, and status, write, list, read and remove find files by display
 * name among its children, each stored as name plus the suffix.
 */
package com.solrebex.scarletchainsfallenathena;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "SaveMirror")
public class SaveMirrorPlugin extends Plugin {
	private static final String PREFS = "fj_save_mirror";
	private static final String KEY_TREE = "tree_uri";
	private static final String SUBDIR = "ScarletChains";
	private static final String SUFFIX = ".fjsave.txt";

	private SharedPreferences prefs() {
		return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/* return the persisted tree uri, or null if not granted anymore */
	private Uri treeUri() {
		String s = prefs().getString(KEY_TREE, null);
		if (s == null) return null;
		Uri u = Uri.parse(s);
		ContentResolver cr = getContext().getContentResolver();
		// Only a URI still among persisted grants with both read and write counts; a revoked or
		// read-only grant gives null.
		for (UriPermission p : cr.getPersistedUriPermissions()) {
			if (p.getUri().equals(u) && p.isReadPermission() && p.isWritePermission()) return u;
		}
		return null;
	}

	/**
	 * Turns the tree URI into the document URI of the picked folder, the parent used for listing
	 * and creating children.
	 */
	private Uri rootDoc(Uri tree) {
		String id = DocumentsContract.getTreeDocumentId(tree);
		return DocumentsContract.buildDocumentUriUsingTree(tree, id);
	}

	/* list children of a document as [id, name, mime] rows */
	private List<String[]> children(Uri tree, Uri doc) {
		List<String[]> out = new ArrayList<>();
		Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(
			tree, DocumentsContract.getDocumentId(doc));
		ContentResolver cr = getContext().getContentResolver();
		try (Cursor c = cr.query(kids,
			new String[]{
				DocumentsContract.Document.COLUMN_DOCUMENT_ID,
				DocumentsContract.Document.COLUMN_DISPLAY_NAME,
				DocumentsContract.Document.COLUMN_MIME_TYPE
			}, null, null, null)) {
			if (c != null) {
				while (c.moveToNext()) {
					// Columns are read by position in projection order: id, name, MIME type.
					out.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
				}
			}
		} catch (Exception ignored) {}
		// A failed query leaves the list empty or partial, so callers see a missing file rather
		// than an error.
		return out;
	}

	private Uri findChild(Uri tree, Uri parent, String name) {
		for (String[] r : children(tree, parent)) {
			// Exact display-name match; the first match wins and later duplicates are ignored.
			if (name.equals(r[1])) return DocumentsContract.buildDocumentUriUsingTree(tree, r[0]);
		}
		return null;
	}

	/*
	 * the folder where save files live: ScarletChains/ if it exists;
	 * otherwise the picked root itself when it already holds *.fjsave.txt
	 * files (read in place, no files moved); otherwise ScarletChains/ is
	 * created when create is set.
	 */
	private Uri dataDir(Uri tree, boolean create) throws Exception {
		Uri root = rootDoc(tree);
		Uri sc = findChild(tree, root, SUBDIR);
		if (sc != null) return sc;
		for (String[] r : children(tree, root)) {
			if (r[1] != null && r[1].endsWith(SUFFIX)) return root;
		}
		// Only write and pickResult pass true; status, list, read and remove never create folders.
		return create ? ensureSubdir(tree) : null;
	}

	private Uri ensureSubdir(Uri tree) throws Exception {
		Uri root = rootDoc(tree);
		Uri sc = findChild(tree, root, SUBDIR);
		if (sc != null) return sc;
		Uri made = DocumentsContract.createDocument(
			getContext().getContentResolver(),
			root, DocumentsContract.Document.MIME_TYPE_DIR, SUBDIR);
		if (made == null) throw new Exception("cannot create folder");
		return made;
	}

	private static String safeName(String n) {
		if (n == null) return "";
		// Example: "slot 1/a" becomes "slot_1_a"; null becomes empty, which write and read reject
		// and remove ignores.
		return n.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	@PluginMethod
	public void status(PluginCall call) {
		JSObject r = new JSObject();
		Uri tree = treeUri();
		r.put("configured", tree != null);
		if (tree != null) {
			try {
				Uri dir = dataDir(tree, false);
				int n = 0;
				if (dir != null) {
					for (String[] row : children(tree, dir)) {
						// Counts only names ending in the suffix; any error while listing reports
						// 0 instead of failing the call.
						if (row[1].endsWith(SUFFIX)) n++;
					}
				}
				r.put("files", n);
			} catch (Exception e) {
				r.put("files", 0);
			}
		}
		call.resolve(r);
	}

	@PluginMethod
	public void pickFolder(PluginCall call) {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
			| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		/* hint the initial location where supported */
		try {
			i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
				DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
					"primary:Documents"));
		} catch (Exception ignored) {}
		// The result goes to pickResult by method name, with this call still open.
		startActivityForResult(call, i, "pickResult");
	}

	@ActivityCallback
	private void pickResult(PluginCall call, ActivityResult result) {
		JSObject r = new JSObject();
		if (call == null) return;
		// A cancelled picker or missing URI resolves with ok false rather than rejecting.
		if (result == null || result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
			r.put("ok", false);
			call.resolve(r);
			return;
		}
		try {
			Uri uri = result.getData().getData();
			int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
			// Persisting the grant lets treeUri find it after a restart; the flags match the read
			// and write check there.
			getContext().getContentResolver().takePersistableUriPermission(uri, flags);
			// Stored only after the grant succeeds, so a failure leaves the earlier folder choice
			// in place.
			prefs().edit().putString(KEY_TREE, uri.toString()).apply();
			/* ensure the save folder exists up front: the root if it holds saves, else our subfolder */
			dataDir(uri, true);
			r.put("ok", true);
		} catch (Exception e) {
			r.put("ok", false);
			r.put("error", String.valueOf(e.getMessage()));
		}
		call.resolve(r);
	}

	@PluginMethod
	public void write(PluginCall call) {
		String name = safeName(call.getString("name"));
		String data = call.getString("data");
		Uri tree = treeUri();
		// A missing folder, name or data all reject with the same message.
		if (tree == null || name.isEmpty() || data == null) {
			call.reject("not configured");
			return;
		}
		try {
			// Passing true makes a root without save files get a ScarletChains folder before the
			// first write.
			Uri dir = dataDir(tree, true);
			String full = name + SUFFIX;
			// Reusing the existing document keeps one file per name instead of creating another.
			Uri doc = findChild(tree, dir, full);
			if (doc == null) {
				doc = DocumentsContract.createDocument(
					getContext().getContentResolver(), dir, "text/plain", full);
			}
			if (doc == null) {
				call.reject("cannot create file");
				return;
			}
			// Mode "wt" truncates, so a shorter save leaves no tail of the old content.
			try (OutputStream os = getContext().getContentResolver().openOutputStream(doc, "wt")) {
				os.write(data.getBytes(StandardCharsets.UTF_8));
			}
			call.resolve();
		} catch (Exception e) {
			call.reject(String.valueOf(e.getMessage()));
		}
	}

	@PluginMethod
	public void list(PluginCall call) {
		Uri tree = treeUri();
		JSObject r = new JSObject();
		JSArray names = new JSArray();
		if (tree != null) {
			try {
				Uri dir = dataDir(tree, false);
				if (dir != null) {
					for (String[] row : children(tree, dir)) {
						if (row[1].endsWith(SUFFIX)) {
							// Strips the suffix: "slot1.fjsave.txt" gives "slot1".
							names.put(row[1].substring(0, row[1].length() - SUFFIX.length()));
						}
					}
				}
			} catch (Exception ignored) {}
		}
		r.put("names", names);
		call.resolve(r);
	}

	@PluginMethod
	public void read(PluginCall call) {
		String name = safeName(call.getString("name"));
		Uri tree = treeUri();
		if (tree == null || name.isEmpty()) {
			call.reject("not configured");
			return;
		}
		try {
			Uri dir = dataDir(tree, false);
			// With no data folder the file counts as not found and nothing is created.
			Uri doc = dir == null ? null : findChild(tree, dir, name + SUFFIX);
			if (doc == null) {
				call.reject("not found");
				return;
			}
			try (InputStream is = getContext().getContentResolver().openInputStream(doc)) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				// The whole file is gathered in memory in 64 KiB chunks, then decoded as UTF-8.
				byte[] buf = new byte[65536];
				int k;
				while ((k = is.read(buf)) > 0) bo.write(buf, 0, k);
				JSObject r = new JSObject();
				r.put("data", new String(bo.toByteArray(), StandardCharsets.UTF_8));
				call.resolve(r);
			}
		} catch (Exception e) {
			call.reject(String.valueOf(e.getMessage()));
		}
	}

	@PluginMethod
	public void remove(PluginCall call) {
		String name = safeName(call.getString("name"));
		Uri tree = treeUri();
		if (tree == null || name.isEmpty()) {
			// Remove always resolves: no folder, an unusable name, a missing file or a failed
			// delete all end without error.
			call.resolve();
			return;
		}
		try {
			Uri dir = dataDir(tree, false);
			Uri doc = dir == null ? null : findChild(tree, dir, name + SUFFIX);
			if (doc != null) DocumentsContract.deleteDocument(getContext().getContentResolver(), doc);
		} catch (Exception ignored) {}
		call.resolve();
	}
}
