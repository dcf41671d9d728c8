/*
 * Stand-in for the system documents provider behind a folder picked with
 * ACTION_OPEN_DOCUMENT_TREE (authority com.android.externalstorage.documents), which Robolectric
 * lacks. Document ids are absolute paths of a real folder on disk; it answers the calls that
 * SaveMirrorPlugin makes: list children, create a file or folder, open for reading or writing, delete.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends DocumentsProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";

	/* installs the provider under its authority, as the system would */
	public static void install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.exported = true;
		info.grantUriPermissions = true;
		info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
		DocumentsProvider documents = Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get();
		// Robolectric's ContentResolver queries in the pre-O form, which DocumentsProvider refuses:
		// this hands each call on in the form that a device's resolver uses.
		ContentProvider host = new ContentProvider() {
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return documents.query(uri, projection, (Bundle) null, null);
			}
			@Override public Bundle call(String authority, String method, String arg, Bundle extras) {
				return documents.call(authority, method, arg, extras);
			}
			@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
				return documents.openFile(uri, mode);
			}
			@Override public String getType(Uri uri) { return null; }
			@Override public Uri insert(Uri uri, ContentValues values) { return null; }
			@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
			@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		};
		host.attachInfo(documents.getContext(), info);
		ShadowContentResolver.registerProviderInternal(AUTHORITY, host);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		// No roots are listed, while the system's external storage provider reports its volumes as
		// roots.
		return new MatrixCursor(projection);
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) {
		return rows(projection, new File(documentId));
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
		File[] kids = new File(parentDocumentId).listFiles();
		return rows(projection, kids == null ? new File[0] : kids);
	}

	private static Cursor rows(String[] projection, File... files) {
		MatrixCursor c = new MatrixCursor(projection);
		for (File f : files) {
			MatrixCursor.RowBuilder row = c.newRow();
			row.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
			row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
			// Every file is typed text/plain whatever its extension, and only these three columns
			// are filled, where the system provider also gives size, flags and modified time.
			row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain");
		}
		return c;
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId) {
		return documentId.startsWith(parentDocumentId + "/");
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName)
		throws FileNotFoundException {
		File f = new File(parentDocumentId, displayName);
		try {
			// A taken name fails here, since mkdir and createNewFile then return false, while the
			// system provider picks a free name instead.
			boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile();
			if (!made) throw new FileNotFoundException("cannot create " + f);
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return f.getAbsolutePath();
	}

	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		if (!new File(documentId).delete()) throw new FileNotFoundException(documentId);
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
		throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
	}
}
