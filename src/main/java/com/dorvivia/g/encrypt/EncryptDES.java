/*
 * Encrypts a file or a folder with DES and decrypts it back, marking outputs by extension. A
 * folder is zipped by CompressZip into a temporary .clock file, that file is encrypted to .dlock,
 * and the .clock copy is deleted; a single file is encrypted to name.flock. decrypt picks its
 * branch from the extension and, for .dlock, unzips the decrypted archive through CompressZip.
 * Both public methods rebuild the shared key first and report results as status strings, while I/O
 * and cipher exceptions propagate to the caller.
 */
package com.dorvivia.g.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptDES {
	/**
	 * Assigned by getKey, which encrypt and decrypt each call first, so the key is rebuilt on
	 * every call.
	 */
	Key key;

	private String KeyString = "CHANGE_ME_DES_KEY";

	public void getKey() {
		try {
			// DESKeySpec needs at least 8 bytes and uses only the first 8 of the string's bytes in
			// the platform default charset; later characters do not change the key.
			this.key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KeyString.getBytes()));
		} catch (Exception e) {
			// Any key-setup failure becomes an unchecked exception, so callers see it as a
			// RuntimeException rather than a status string.
			throw new RuntimeException("Error initializing SqlMap class. Cause: " + e);
		}
	}

	public String encrypt(String _srcFile_path, String _out_file_path) throws Exception {
		getKey();
		String _result = "SUCCESS"; // 加密成功

		// A path containing any of the three lock extensions anywhere is refused with
		// THE_ENCRYPT_FILE, so this method does not encrypt its own output again.
		if (_srcFile_path.indexOf(".clock") < 0 && _srcFile_path.indexOf(".dlock") < 0 && _srcFile_path.indexOf(".flock") < 0) {
			Cipher _cipher = Cipher.getInstance("DES");
			_cipher.init(Cipher.ENCRYPT_MODE, key);

			String _pathname = "";
			File _file = new File(_srcFile_path);
			if (_file.isDirectory()) {
				// The folder name is the text after the last '/', e.g. /sdcard/photos gives
				// photos.clock in the output directory, later encrypted to photos.dlock.
				_pathname = _srcFile_path.substring(_srcFile_path.lastIndexOf("/") + 1, _srcFile_path.length()) + ".clock";// 当前文件夹名称的.clock格式的文件
				String _filepathname = _out_file_path + File.separator + _pathname;
				String _out_filePathName = _filepathname.replace(".clock", ".dlock");

				// Stops before zipping if either the temporary .clock or the final .dlock already
				// exists, so neither is overwritten.
				if (new File(_out_filePathName).exists() || new File(_filepathname).exists()) {
					return "CREATE_FILE_ERROR"; // 创建新文件时发生错误
				}

				CompressZip _zip = new CompressZip();// 压缩源文件夹为.clock文件
				_zip.ZipFolder(_srcFile_path, _filepathname);
				File sfile = new File(_filepathname);

				if (sfile.exists()) {
					FileInputStream _is = new FileInputStream(_filepathname);
					FileOutputStream _out = new FileOutputStream(_out_filePathName);
					CipherInputStream _cis = new CipherInputStream(_is, _cipher);

					byte[] buffer = new byte[1024];
					int r;
					// CipherInputStream encrypts as it is read and ends only after the final
					// padded block, so this loop copies the whole ciphertext.
					while ((r = _cis.read(buffer)) > 0) {
						_out.write(buffer, 0, r);
					}
					_cis.close();
					_is.close();
					_out.close();
					// The plaintext zip is deleted only after all streams are closed, leaving just
					// the .dlock file.
					sfile.delete();
				} else {
					_result = "ENCRYPT_PROCESS_ERROR"; // 压缩文件不存在，加密处理出错
				}
			} else if (_file.isFile()) {
				_pathname = _srcFile_path.substring(_srcFile_path.lastIndexOf("/") + 1, _srcFile_path.length());
				// A single file keeps its full name with .flock appended, e.g. notes.txt becomes
				// notes.txt.flock.
				String _out_filePathName = _out_file_path + File.separator + _pathname + ".flock";

				if (new File(_out_filePathName).exists()) {
					return "CREATE_FILE_ERROR"; // 创建新文件时发生错误
				}
				FileInputStream _is = new FileInputStream(_srcFile_path);
				FileOutputStream _out = new FileOutputStream(_out_filePathName);
				CipherInputStream _cis = new CipherInputStream(_is, _cipher);

				byte[] buffer = new byte[1024];
				int r;
				while ((r = _cis.read(buffer)) > 0) {
					_out.write(buffer, 0, r);
				}
				_cis.close();
				_is.close();
				_out.close();
			}
		} else {
			_result = "THE_ENCRYPT_FILE";
		}
		// If the source path is neither a directory nor a file, no branch runs and SUCCESS is
		// returned with nothing written.
		return _result;
	}

	public String decrypt(String _srcFile_dlockPath, String _out_file_path) throws Exception {
		getKey();
		String _filePathName = "";
		String _result = "SUCCESS"; // 解密成功标志

		// The transformation is plain "DES", so mode and padding are the provider defaults and
		// have to match those encrypt used.
		Cipher _cipher = Cipher.getInstance("DES");
		_cipher.init(Cipher.DECRYPT_MODE, key);

		if (_srcFile_dlockPath.indexOf(".dlock") > 0) {// 文件夹解密处理
			InputStream _is = new FileInputStream(_srcFile_dlockPath);
			// The decrypted archive goes to the output directory with .dlock swapped for .clock,
			// e.g. photos.dlock becomes photos.clock.
			_filePathName = _out_file_path + File.separator + _srcFile_dlockPath.substring(_srcFile_dlockPath.lastIndexOf("/") + 1, _srcFile_dlockPath.length()).replace(".dlock", ".clock");
			File file = new File(_filePathName);

			// createNewFile returns false when the target already exists, which yields
			// CREATE_FILE_ERROR instead of overwriting it.
			if (file.createNewFile()) {// 创建文件 并添加内容
				OutputStream _out = new FileOutputStream(_filePathName);

				CipherOutputStream _cos = new CipherOutputStream(_out, _cipher);
				byte[] buffer = new byte[1024];
				int r;
				while ((r = _is.read(buffer)) >= 0) {
					_cos.write(buffer, 0, r);
				}
				// Closing the CipherOutputStream finishes the cipher and writes the last decrypted
				// block, which has to happen before the archive is unzipped.
				_cos.close();
				_out.close();
				_is.close();

				// The unzip status becomes the method's result; the temporary .clock file is
				// deleted whatever that status is.
				_result = CompressZip.DoUnzip(_filePathName, _out_file_path);// 解压.clock文件夹，不覆盖已有的文件
				file.delete();
			} else {
				_is.close();
				_result = "CREATE_FILE_ERROR"; // 创建新文件时发生错误
			}
		} else if (_srcFile_dlockPath.indexOf(".flock") > 0) { // 文件解密处理
			InputStream _is = new FileInputStream(_srcFile_dlockPath);
			// Removing .flock recovers the original name, e.g. notes.txt.flock gives notes.txt;
			// this branch joins paths with '/' rather than File.separator.
			String _fileName = _srcFile_dlockPath.substring(_srcFile_dlockPath.lastIndexOf("/") + 1, _srcFile_dlockPath.length()).replace(".flock", "");
			_filePathName = _out_file_path + "/" + _fileName;
			File _outFile = new File(_filePathName);

			if (_outFile.createNewFile()) {
				OutputStream _out = new FileOutputStream(_filePathName);

				CipherOutputStream _cos = new CipherOutputStream(_out, _cipher);
				byte[] buffer = new byte[1024];
				int r;
				while ((r = _is.read(buffer)) >= 0) {
					_cos.write(buffer, 0, r);
				}
				_cos.close();
				_out.close();
				_is.close();
			} else {
				_is.close();
				_result = "CREATE_FILE_ERROR"; // 创建新文件时发生错误
			}
		} else {
			_result = "NOT_ENCRYPT_FILE"; // 不是加密文件
		}

		return _result;
	}

}
