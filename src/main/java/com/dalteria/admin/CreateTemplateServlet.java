/*
 * Serves template-management requests: GET is passed to POST, which reads a command parameter and
 * dispatches to TemplateControl to list templates or logo images, save, save-as, delete or upload,
 * writing each result as a JSON array. Parameter names, paths and messages are looked up by index
 * in a string table built once in the static block. When AWSManager reports it is disabled, only
 * the list command does anything, and it runs an upload instead of a listing before returning. Any
 * exception during dispatch is logged at debug level and ends the response.
 */
package com.dalteria.admin;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;

public class CreateTemplateServlet extends HttpServlet {
	/**
	 * Instance field initializers run after the static block, so strings is already filled when
	 * this logger is created.
	 */
	private SBLogger logger = LogManager.getLogger(strings[7]);
	
	private static final long serialVersionUID = 1L;
	public static final SBLogger slogger;
	private static final String[] strings;

	static {
		// Each packed part holds chunks prefixed by their length; every char is XOR-masked
		String[] decoded = new String[26];
		int count = 0;
		String[] packedParts = { "", "" };
		char[] firstLengths = { '\r', '\t' };
		int[] keys = { 138, 202 };
		int[] masks = { 22, 220, 242, 21, 118, 185, 85 };
		for (int part = 0; part < packedParts.length; part++) {
			String packed = packedParts[part];
			int length = packed.length();
			char chunkLength = firstLengths[part];
			int index = -1;
			do {
				index++;
				// The index starts at -1 so the first increment lands on 0; after a chunk, index
				// points at the char holding the next chunk's length, and the next increment skips
				// it. With a first length of 13, chars 0 to 12 form a chunk and char 13 gives the
				// next length.
				char[] chars = packed.substring(index, index + chunkLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					// Each char is XORed with the part's key combined with a mask that repeats
					// every seven positions.
					chars[j] = (char) (chars[j] ^ (keys[part] ^ masks[j % 7]));
				}
				decoded[count++] = new String(chars).intern();
				index += chunkLength;
				if (index < length) {
					chunkLength = packed.charAt(index);
				}
			} while (index < length);
		}
		strings = decoded;
		slogger = LogManager.getLogger(strings[7]);
	}

	@Override
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * Canonical paths resolve ".." and symlinks before comparing; the base itself is rejected, and
	 * Path.startsWith compares whole name elements, so /a/bc is not inside /a/b.
	 */
	private static boolean isWithinBase(String basePath, String path) throws IOException {
		File base = new File(String.valueOf(basePath)).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
			// Read once, so every branch of one request sees the same switch value.
			boolean awsEnabled = AWSManager.isEnabled();
		try {
			// Must precede the first getParameter call, or parameters are decoded with the
			// container's default.
			request.setCharacterEncoding(strings[13]);
			response.setCharacterEncoding(strings[13]);
		} catch (UnsupportedEncodingException ex) {
			logger.errorWithClassInfo("", ex, false, CreateTemplateServlet.class);
		}
		response.setContentType(strings[10]);
		PrintWriter out = response.getWriter();
		String commandName = "";
		JSONArray tmpIThemes = new JSONArray();
		ServletContext servletContext = getServletConfig().getServletContext();

		try {
			slogger.debug(strings[16] + request.getParameter(strings[20]));
			commandName = request.getParameter(strings[20]);

			// While AWSManager is disabled, the list command only triggers the logo upload
			if (!awsEnabled) {
				// A missing command parameter makes this throw; the catch below logs it and
				// nothing is written.
				if (commandName.equals(strings[15])) {
					TemplateControl.uploadFile(servletContext.getRealPath(strings[3]), request);
				}
				return;
			}

			if (commandName.equals(strings[15])) {
				// A second parameter picks template names over logo images; if it is absent the
				// call throws into the catch.
				if (request.getParameter(strings[21]).equals(strings[1])) {
					tmpIThemes = TemplateControl.getTemplatesNamesList(servletContext.getResourcePaths(strings[0]));
				} else {
					tmpIThemes = TemplateControl.getLogoImagesList(servletContext.getResourcePaths(strings[3]));
				}
				out.println(tmpIThemes.toString());
				slogger.debug(strings[8] + tmpIThemes.size() + strings[25]);
			}
			commandName = request.getParameter(strings[20]);

			if (awsEnabled && commandName.equals(strings[12]))

			{
				boolean isSuccess = false;
				String appRootPath = servletContext.getRealPath(strings[0]);

				slogger.debug(strings[9] + appRootPath);

				isSuccess = TemplateControl.saveTemplate(request.getParameter(strings[18]), // save this current template
						request.getParameter(strings[17]), appRootPath, request.getParameter(strings[14]),
						request.getParameter(strings[5]));

				JSONArray msgArray = new JSONArray();
				if (isSuccess)
					msgArray.add(strings[4]);
				else
					msgArray.add(strings[24]);
				out.println(msgArray);

			}

			commandName = request.getParameter(strings[20]);
			if (awsEnabled && commandName.equals(strings[19]))

			{
				boolean isSuccess = false;
				String appRootPath = servletContext.getRealPath(strings[0]);

				slogger.debug(strings[9] + appRootPath);

				// Takes one extra leading parameter ahead of the same arguments saveTemplate
				// receives.
				isSuccess = TemplateControl.saveTemplateAs(request.getParameter(strings[22]),
						request.getParameter(strings[18]),
						request.getParameter(strings[17]),
						appRootPath,
						request.getParameter(strings[14]), request.getParameter(strings[5])
				);

				JSONArray msgArray = new JSONArray();
				if (isSuccess)
					msgArray.add(strings[4]);
				else
					msgArray.add(strings[24]);
				out.println(msgArray);

			}

			commandName = request.getParameter(strings[20]);
			if (commandName.equals(strings[2]))

			{
				boolean isSuccess = false;

				String appRootPath = servletContext.getRealPath(strings[0]);

				String templatePath = appRootPath + TemplateControl.SEPARATOR
					+ request.getParameter(strings[18]);
				// The && short-circuits, so deleteTemplate never runs for a path that resolves
				// outside the application root.
				isSuccess = isWithinBase(appRootPath, templatePath)
					&& TemplateControl.deleteTemplate(templatePath);

				JSONArray msgArray = new JSONArray();
				if (isSuccess)
					msgArray.add(strings[4]);
				else
					msgArray.add(strings[6]);
				out.println(msgArray);

			}

			commandName = request.getParameter(strings[20]);
			if (commandName.equals(strings[23]))
			{
				String uploadPath = servletContext.getRealPath(strings[3]);
				TemplateControl.uploadFile(uploadPath, request);
			}
		} catch (Exception exc) {
			// Output already printed stays in the response; the client gets no error status.
			slogger.debug(strings[11] + exc.getMessage());
		}

	}
}
