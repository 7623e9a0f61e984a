/*
 * Handles authenticated multipart uploads, writing each file part under the collection base path.
 * Files with one suffix go into a subfolder; files with another are saved as an archive, a folder
 * is cleared, every entry path is checked to stay inside the base directory, and the archive is
 * then extracted there. Messages, paths and suffixes come from the constants array, which the
 * static block fills before any instance exists.
 */
package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class UploadServlet extends HttpServlet {

	/**
	 * Instance initialisers run after the static block, so constants is already filled here.
	 */
	private SBLogger logger = LogManager.getLogger(constants[0]);


	private static final String[] constants;

	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Read once per request; while it is true, the loop returns at its first item without
		// sending the redirect.
		boolean disabled = AWSManager.isDisabled();
		if (!Helper.validateUser(request)) {
			response.sendRedirect(constants[6]);
			return;
		}
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			List<FileItem> items = upload.parseRequest(request);
			Iterator<FileItem> iter = items.iterator();
			while (iter.hasNext()) {
				FileItem fileItem = iter.next();
				if (disabled) {
					return;
				}
				if (!fileItem.isFormField()) {
					String fileName = fileItem.getName();
					// Keeps only the last path segment, so a client name such as dir/a.txt is
					// stored as a.txt.
					fileName = FilenameUtils.getName(fileName);
					InputStream inputStream = fileItem.getInputStream();
					if (fileName.endsWith(constants[1])) {
						try (FileOutputStream outputStream = new FileOutputStream(new File(CollectionManager.getRealBasePath() + File.separator + constants[4] + File.separator + fileName))) {
							IOUtils.copy(inputStream, outputStream);
						}
					} else if (fileName.endsWith(constants[3])) {
						String zipPath = CollectionManager.getRealBasePath() + File.separator + fileName;
						try (FileOutputStream outputStream = new FileOutputStream(new File(zipPath))) {
							IOUtils.copy(inputStream, outputStream);
						}
						// The constant is appended to the base path with no separator added.
						File absolutePathToDelete = new File(CollectionManager.getRealBasePath() + constants[2]);
						FileUtils.deleteQuietly(absolutePathToDelete);
						ZipFile zipFile = new ZipFile(zipPath);
						// The canonical form resolves links and dot segments so the containment
						// check below compares real locations.
						File extractDir = new File(CollectionManager.getRealBasePath()).getCanonicalFile();
						for (Object header : zipFile.getFileHeaders()) {
							String entryName = ((FileHeader) header).getFileName();
							File target = new File(extractDir, entryName).getCanonicalFile();
							// Path.startsWith matches whole name elements, so a sibling such as
							// base2 is not taken as inside base.
							if (!target.toPath().startsWith(extractDir.toPath())) {
								throw new ZipException("Zip entry lies outside the target directory: " + entryName);
							}
						}
						// Extraction runs only after every entry has passed the check.
						zipFile.extractAll(CollectionManager.getRealBasePath());
					}
				}
			}
			response.sendRedirect(constants[6]);
		} catch (FileUploadException e) {
			throw new ServletException(constants[5], e);
		} catch (ZipException ze) {
			// A rejected archive is logged and no redirect is sent.
			logger.errorWithClassInfo("", ze, false, UploadServlet.class);
		}
	}

	/**
	 * Each char is XORed with 53 XOR a key chosen by its position modulo seven; the result is
	 * interned.
	 */
	private static final String decode(String s){char[] c=s.toCharArray();for(int i=0,j=c.length,k1=53;i<j;++i){int k;switch(i%7){case 0:k=186;break;case 1:k=163;break;case 2:k=20;break;case 3:k=68;break;case 4:k=65;break;case 5:k=54;break;default:k=127;}c[i]=(char)(c[i]^(k1^k));}return new String(c).intern();}

	static {
		// Each packed string holds encoded parts; the first part has a fixed length,
		// every following part is preceded by a char giving its length.
		String[] array = new String[7];
		// The index is shared by both passes, so the second string fills the slots after the
		// first.
		int index = 0;
		String[] packedStrings = { "", "" };
		int[] firstLengths = { 6, 31 };
		for (int pass = 0; pass < packedStrings.length; pass++) {
			String packed = packedStrings[pass];
			int cells = packed.length();
			int length = firstLengths[pass];
			int offset = 0;
			while (true) {
				array[index++] = decode(packed.substring(offset, offset + length));
				offset += length;
				if (offset >= cells) {
					break;
				}
				// For example, with a first length of 6 and a 10-char string, offset 6 holds the
				// next length, which is then read from offset 7.
				length = packed.charAt(offset);
				offset++;
			}
		}
		constants = array;
	}
}
