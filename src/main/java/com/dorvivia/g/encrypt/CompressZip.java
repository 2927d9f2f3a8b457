/*
 * Packs a file or folder into a zip archive and unpacks one. DoZip and DoUnzip refuse to overwrite
 * existing files and report the outcome as a status string; other failures surface as exceptions.
 * Zipping recurses through ZipFiles and names entries relative to the source's parent, so the top
 * folder's name is kept. Unzipping streams the entries in order and recreates their folders.
 */
package com.dorvivia.g.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CompressZip {

	/**
	 * 压缩文件夹（含文件夹名称）为zip格式的文件
	 */
	public void ZipFolder(String _srcFolder_path, String _zipFile_path) throws Exception {
		ZipOutputStream _zos = new ZipOutputStream(new FileOutputStream(_zipFile_path));
		File _file = new File(_srcFolder_path);
		// Example: for /sdcard/photos the base is /sdcard/ and the first name is photos, so
		// entries read photos/a.jpg and so on.
		ZipFiles(_file.getParent() + File.separator, _file.getName(), _zos);
		_zos.finish();
		_zos.close();
	}

	/**
	 * 解压zip格式的文件到指定目录
	 */
	public void UnZipFolder(String _zipFile_path, String _out_path) throws Exception {
		ZipInputStream _zis = new ZipInputStream(new FileInputStream(_zipFile_path));
		ZipEntry _entry;
		while ((_entry = _zis.getNextEntry()) != null) {
			String _name = _entry.getName();
			if (_entry.isDirectory()) {
				// Directory entry names end in a slash, which is cut off before the folder is
				// made.
				_name = _name.substring(0, _name.length() - 1);
				new File(_out_path + File.separator + _name).mkdirs();
			} else {
				File _file = new File(_out_path + File.separator + _name);
				// Parent folders are created here for files whose directory entry is absent or
				// comes later in the archive.
				_file.getParentFile().mkdirs();
				FileOutputStream _out = new FileOutputStream(_file);
				byte[] buffer = new byte[1024];
				int r;
				while ((r = _zis.read(buffer)) != -1) {
					_out.write(buffer, 0, r);
				}
				_out.close();
			}
		}
		_zis.close();
	}

	private void ZipFiles(String _folder_path, String _file_path, ZipOutputStream _zos) throws Exception {
		File _file = new File(_folder_path + _file_path);
		if (_file.isFile()) {
			ZipEntry _entry = new ZipEntry(_file_path);
			_zos.putNextEntry(_entry);
			FileInputStream _is = new FileInputStream(_file);
			byte[] buffer = new byte[1024];
			int r;
			while ((r = _is.read(buffer)) != -1) {
				_zos.write(buffer, 0, r);
			}
			_is.close();
			_zos.closeEntry();
		} else {
			String[] _list = _file.list();
			if (_list.length <= 0) {
				// An empty folder gets an entry of its own ending in a slash; without it the
				// folder would not appear in the archive at all.
				_zos.putNextEntry(new ZipEntry(_file_path + "/"));
				_zos.closeEntry();
			}
			for (int i = 0; i < _list.length; i++) {
				ZipFiles(_folder_path, _file_path + "/" + _list[i], _zos);
			}
		}
	}

	/**
	 * 压缩文件或文件夹为 parentDir/名称.clock
	 */
	public String DoZip(String _src_path, String _out_path) throws Exception {
		File _file = new File(_src_path);
		// Example: source /a/b.txt with output /c gives /c/b.txt.clock.
		String _zipFile_path = _out_path + File.separator + _file.getName() + ".clock";
		if (new File(_zipFile_path).exists()) {
			return "CREATE_FILE_ERROR"; // 创建新文件时发生错误
		}
		ZipFolder(_src_path, _zipFile_path);
		return "SUCCESS";
	}

	/**
	 * 解压zip格式的文件（.clock、.zip）到 parentDir
	 */
	public static String DoUnzip(String _zipFile_path, String _out_path) throws Exception {
		ZipFile _zipFile;
		try {
			// Opening the file as a ZipFile checks its format before anything is written, and any
			// failure to open becomes NOT_ZIP_FILE.
			_zipFile = new ZipFile(_zipFile_path);
		} catch (Exception e) {
			return "NOT_ZIP_FILE"; // 不是压缩文件
		}
		Enumeration<? extends ZipEntry> _entries = _zipFile.entries();
		while (_entries.hasMoreElements()) {
			// A single entry whose target already exists as a file stops the whole unzip before
			// any file is written.
			if (new File(_out_path + File.separator + _entries.nextElement().getName()).isFile()) {
				_zipFile.close();
				return "CREATE_FILE_ERROR"; // 解压出的文件已存在
			}
		}
		_zipFile.close();
		new CompressZip().UnZipFolder(_zipFile_path, _out_path);
		return "SUCCESS";
	}
}
