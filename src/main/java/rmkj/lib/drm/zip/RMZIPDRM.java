/*
 * Wraps a zipped folder in a DRM container and unwraps it. encrypt zips the source into a
 * temporary tmp.zip, RSA-encrypts the zip's first 64 bytes with a private key, and writes the
 * header, the length, the encrypted block and the rest of the zip unchanged. decrypt reverses this
 * with the public key, rebuilding the zip in the destination folder and unzipping it there.
 * checkFile only verifies the header. The output layout is an 8-byte header, a 12-digit decimal
 * length of the encrypted block, the block itself, then the zip bytes from offset 64 on.
 */
package rmkj.lib.drm.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import rmkj.lib.drm.rsa.RMRSAHelper;

public class RMZIPDRM {
	/**
	 * Count of leading zip bytes that go through RSA; every later byte is copied as is.
	 */
	private static final int RSA_SIZE_IN_ZIP = 64;
	/**
	 * Its 8 characters are ASCII, so its length in chars equals its length in bytes, which the
	 * header reads in checkFile and decrypt depend on; the leading space is part of the marker.
	 */
	private static final String FILE_HEADER = " RMKJDRM";
	/**
	 * Width of the zero-padded decimal field that holds the encrypted block's length; for example,
	 * 128 is stored as 000000000128.
	 */
	private static final int RSA_SIZE_LENGTH = 12;
	private static final int IO_FILE_SIZE = 1024*4;

	  /**
	   * Returns false for null paths, a missing source, a zip or read failure, or a write failure;
	   * errors are printed, not thrown.
	   */
	  public static boolean encrypt(String srcFilePath, String destFilePath, String privateKeyString){
		  byte []encryptBytes;
		  boolean result = false;
		  
		  if ((srcFilePath == null) || (destFilePath == null)) {
			  System.out.println("RMZIPDRM Error: 无效的路径");
			  return result;
		  }
		  
		  File srcFile = new File(srcFilePath);
		  if (false == srcFile.exists()) {
			  System.out.println("RMZIPDRM Error: 无效的源文件");
			  return result;
		  }
		  
		  File destFile = new File(destFilePath);
		  // The temporary zip sits beside the destination file and is deleted on every path once
		  // it has been created.
		  String tmpZipFilePath = destFile.getParent() + File.separator + "tmp.zip";
		  File tmpZipFile = new File(tmpZipFilePath);
		  try {
			  tmpZipFile.createNewFile();
			  RMZIPUtil.ZipFolder(srcFilePath, tmpZipFile.getPath());
		  }
		  catch (Exception e) {
			  e.printStackTrace();
			  System.out.println("RMZIPDRM Error: 压缩错误");
			  tmpZipFile.delete();
			  return result;
		  }
		  
		  FileInputStream rsaFIS = null;
		  try {
			  rsaFIS = new FileInputStream(tmpZipFile);
			  byte []rsaBytes = new byte[RSA_SIZE_IN_ZIP];
			  // A zip shorter than 64 bytes leaves encryptBytes null, which fails the write step below.
			  if (RSA_SIZE_IN_ZIP == rsaFIS.read(rsaBytes, 0, RSA_SIZE_IN_ZIP)) {
				  // Reading exactly 64 bytes leaves rsaFIS at offset 64, so the copy loop below
				  // continues from that point.
				  encryptBytes = RMRSAHelper.encrypt(rsaBytes, privateKeyString);
			  }
			  else {
				  encryptBytes = null;
				  System.out.println("RMZIPDRM Error: 压缩文件读取错误");
			  }
		  }
		  catch (Exception e) {
			  e.printStackTrace();
			  tmpZipFile.delete();
			  return result;
		  }
		  
		  if (rsaFIS == null) {
			  tmpZipFile.delete();
			  return result;
		  }
		  
		  try {
			  // createNewFile keeps an existing file, and FileOutputStream then truncates it, so
			  // any old content is replaced.
			  destFile.createNewFile();
			  FileOutputStream destFOS = new FileOutputStream(destFile);
			  
			  int headerLength = FILE_HEADER.getBytes().length;
			  destFOS.write(FILE_HEADER.getBytes(), 0, headerLength);
			  int encryptSize = encryptBytes.length;
			  
			  // Zero-pads the length to 12 digits so that decrypt can read a fixed-width field.
			  String stringLength = String.format("%0"+RSA_SIZE_LENGTH+"d", encryptSize);
			  int length = stringLength.getBytes().length;
			  destFOS.write(stringLength.getBytes());
			  
			  destFOS.write(encryptBytes);
			  
			  byte []readByte = new byte[IO_FILE_SIZE];
			  // Copies the zip from offset 64 to its end in 4096-byte chunks.
			  while (true) {
				  int readSize = rsaFIS.read(readByte);
				  if (readSize <= 0) {
					  break;
				  }
				  else {
					  destFOS.write(readByte, 0, readSize);
				  }
			  }
			  
			  destFOS.close();
			  rsaFIS.close();
			  result = true;
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
		  
		  tmpZipFile.delete();
		  // True only when the write step above finished.
		  return result;
	  }
	  
	  /**
	   * Reads only the first 8 bytes and compares them as UTF-8 with FILE_HEADER; a shorter file,
	   * a different header or an I/O error returns false.
	   */
	  public static boolean checkFile(String srcFilePath) {
		  boolean result = false;
		  if (srcFilePath == null) {
			  System.out.println("RMZIPDRM Error: 无效的路径");
			  return result;
		  }
		  
		  File srcFile = new File(srcFilePath);
		  if (false == srcFile.exists()) {
			  System.out.println("RMZIPDRM Error: 无效的源文件");
			  return result;
		  }
		  
		  try {
			  FileInputStream srcINS = new FileInputStream(srcFile);
			  byte byteHeader[] = new byte[FILE_HEADER.length()];
			  
			  if (srcINS.read(byteHeader) != FILE_HEADER.length()) {
				  System.out.println("RMZIPDRM Error: DRM源文件头读取错误");
				  srcINS.close();
				  return result;
			  }
			  
			  String stringHeader = new String(byteHeader, "utf-8");
			  
			  if (!stringHeader.equals(FILE_HEADER)) {
				  System.out.println("RMZIPDRM Error: 无效的DRM源文件头");
				  srcINS.close();
				  return result;
			  }
			  
			  srcINS.close();
			  result = true;
		  }
		  catch (Exception e) {
			  e.printStackTrace();
		  }
		  
		  return result;
	  }
	  
	  /**
	   * Format checks return false, but stream and cipher failures are thrown, and a non-numeric
	   * length field throws NumberFormatException from parseInt.
	   */
	  public static boolean decrypt(String srcFilePath, String destFolder, String publicKeyString) throws Exception{
		  boolean result = false;
		  
		  if ((srcFilePath == null) || (destFolder == null)) {
			  System.out.println("RMZIPDRM Error: 无效的路径");
			  return result;
		  }
		  
		  File srcFile = new File(srcFilePath);
		  if (false == srcFile.exists()) {
			  System.out.println("RMZIPDRM Error: 无效的源文件");
			  return result;
		  }
		  
		  FileInputStream srcINS = new FileInputStream(srcFile);
		  
		  // read the DRM File Header
		  byte []byteHeader = new byte[FILE_HEADER.length()];
		  if (srcINS.read(byteHeader) != FILE_HEADER.length()) {
			  System.out.println("RMZIPDRM Error: DRM源文件头读取错误");
			  srcINS.close();
			  return result;
		  }
		  
		  String stringHeader = new String(byteHeader, "utf-8");
		  if (!stringHeader.equals(FILE_HEADER)) {
			  System.out.println("RMZIPDRM Error: 无效的DRM源文件头");
			  srcINS.close();
			  return result;
		  }
		  
		  // read the RSA Size
		  byte []byteRSASize = new byte[RSA_SIZE_LENGTH];
		  if (srcINS.read(byteRSASize) != RSA_SIZE_LENGTH) {
			  System.out.println("RMZIPDRM Error: DRM源文件头RSA大小读取错误");
			  srcINS.close();
			  return result;			  
		  }
		  
		  // read the RSA Information
		  String rsaSize = new String(byteRSASize, "utf-8");
		  int rsaLength = Integer.parseInt(rsaSize);
		  // Counts the bytes after the header and the length field; for example, a 1000-byte file
		  // leaves 980, so the block length must lie in 0..980.
		  long remainingLength = srcFile.length() - FILE_HEADER.length() - RSA_SIZE_LENGTH;
		  if (rsaLength < 0 || rsaLength > remainingLength) {
			  System.out.println("RMZIPDRM Error: DRM源文件头RSA信息读取错误");
			  srcINS.close();
			  return result;
		  }
		  byte []byteRSA = new byte[rsaLength];
		  if (srcINS.read(byteRSA) != rsaLength) {
			  System.out.println("RMZIPDRM Error: DRM源文件头RSA信息读取错误");
			  srcINS.close();
			  return result;
		  }
		  
		  // decrypt the RSA Information
		  byte []byteDecrypt = RMRSAHelper.decrypt(byteRSA, publicKeyString);
		  if (byteDecrypt == null) {
			  System.out.println("RMZIPDRM Error: DRM源文件头RSA解密错误");
			  srcINS.close();
			  return result;
		  }
		  
		  // output the decrypted RSA Information
		  File folder = new File(destFolder);
		  folder.mkdirs();
		  // The rebuilt zip is written as tmp.zip inside destFolder and deleted once UnZipFolder
		  // returns.
		  File zipTmpFile = new File(destFolder + File.separator + "tmp.zip");
		  zipTmpFile.createNewFile();
		  FileOutputStream zipOS = new FileOutputStream(zipTmpFile);
		  if (byteDecrypt.length >= RSA_SIZE_IN_ZIP) {
			  // Takes the last 64 bytes of the decrypted block as the zip's first 64 bytes; for
			  // example, a 128-byte result contributes bytes 64 to 127.
			  zipOS.write(byteDecrypt, byteDecrypt.length-RSA_SIZE_IN_ZIP, RSA_SIZE_IN_ZIP);
		  }
		  else {
			  System.out.println("RMZIPDRM Error: DRM源文件头RSA解密长度错误");
			  zipOS.close();
			  srcINS.close();
			  return result;			  
		  }
		  
		  // copy the rest of the zip body
		  byte []readByte = new byte[IO_FILE_SIZE];
		  // srcINS now sits just past the RSA block, so this loop appends the zip from its offset
		  // 64 onward.
		  while (true) {
			  int readSize = srcINS.read(readByte);
			  if (readSize > 0) {
				  zipOS.write(readByte, 0, readSize);
			  }
			  else {
				  break;
			  }
		  }
		  
		  zipOS.close();
		  srcINS.close();
		  
		  // Extracts into destFolder itself, next to tmp.zip, and the method returns true once
		  // this call completes.
		  RMZIPUtil.UnZipFolder(zipTmpFile.getPath(), destFolder);
		  zipTmpFile.delete();
		  return true;
	  }
}
