package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.util.Helper;
import com.dalteria.util.ServerInfoUtil;
import com.normenix.license.License;
import com.normenix.license.LicenseManager;
import com.normenix.license.LicenseNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class LicenseServlet extends HttpServlet{
	/**
	 * LicenseServlet Class extends the HttpServlet Class
	 * LicenseServlet checks the license and installs an uploaded license file
	 */
	private static final long serialVersionUID = 1L;
	private SBLogger logger = LogManager.getLogger(LicenseServlet.strings[22]);
	private static final String[] strings;

	static {
		String[] decoded = new String[40];
		int count = decode("", '\u000e', 168, decoded, 0);
		decode("", '\u0006', 43, decoded, count);
		strings = decoded;
	}

	/**
	 * Decodes the length-prefixed segments of a packed string into the table,
	 * starting at the given position, and returns the next free position.
	 */
	private static int decode(String packed, int length, int salt, String[] target, int count) {
		int position = 0;
		while (true) {
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				chars[index] = (char) (chars[index] ^ (salt ^ keyAt(index % 7)));
			}
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= packed.length()) {
				return count;
			}
			length = packed.charAt(position);
			position++;
		}
	}

	private static int keyAt(int index) {
		switch (index) {
			case 0:
				return 167;
			case 1:
				return 57;
			case 2:
				return 84;
			case 3:
				return 254;
			case 4:
				return 231;
			case 5:
				return 94;
			default:
				return 206;
		}
	}

	@Override
	public void init() throws ServletException {		
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		doGetOrPost(req,resp);
	}

	public void doGet(HttpServletRequest req,HttpServletResponse resp) {
		doGetOrPost(req,resp);
	}

	public void doGetOrPost(HttpServletRequest req, HttpServletResponse resp) {
		boolean aws = AWSManager.isDisabled();
		try {
			req.setCharacterEncoding(strings[6]);
			resp.setCharacterEncoding(strings[6]);
		} catch (UnsupportedEncodingException e) {
			logger.errorWithClassInfo("", e, false, LicenseServlet.class);
		}

		HttpSession session = req.getSession(true); 

		try {
			session.removeAttribute(strings[35]);
			LicenseManager licenseManager = LicenseManager.getInstance();

			ServletContext servletContext = getServletContext();
			boolean isReadOnly = Helper.isReadOnly(servletContext);
			String operation = req.getParameter(strings[10]);
			operation = aws ? operation : (operation == null) ? "" : operation;

			int licenseStatus;
			boolean upload = operation.equals(strings[38]);
			if (aws) {
				licenseStatus = upload ? 1 : 0;
			} else {
				if (upload) {
					processUpload(req, resp);
					License.instream = servletContext.getResourceAsStream(strings[24]);
					licenseManager.loadLicense();
					operation = "";    	
				}
				licenseStatus = licenseManager.checkLicense(isReadOnly);
			}
			session.setAttribute(strings[13], ""+licenseStatus);

			// check if the subscription covers this build
			Date releaseDate = Helper.getBuildDate();
			Date expiryDate = licenseManager.getSubscriptionExpiry();
			int subscriptionStatus = 101;
			if (!aws) {
				if (releaseDate.before(expiryDate)) {
					subscriptionStatus = 100;
				}
				session.setAttribute(strings[33], "" + subscriptionStatus);
			}
			String signature = licenseManager.getSignature();
			session.setAttribute(strings[20], signature);
			boolean export = operation.equals(strings[15]);

			if (!aws) {
				if (export) {
					resp.setContentType(strings[28]);
					resp.addHeader(strings[20], signature);
					PrintWriter writer = resp.getWriter();
					writer.println(strings[3]);
					writer.println(strings[39]);
					writer.println(signature);
					writer.println(strings[0]);

					return;
				}

				export = operation.equals("");
			}
			if (!export) {
				return;
			}
			String featureValue = licenseManager.getFeature(strings[9]);
			session.setAttribute(strings[9],featureValue);

			String usage = licenseManager.getFeature(strings[16]);

			session.setAttribute(strings[16],usage);
			String engine = licenseManager.getFeature(strings[19]);
			if (!aws && CollectionManager.getInstance().isTextAnalytics()) {
				session.setAttribute(strings[19],strings[25]);
			} else {
				session.setAttribute(strings[19],engine);
			}
			String build = Helper.getVersion();
			session.setAttribute(strings[30],build);

			String apikey = licenseManager.getFeature(strings[32]);
			String users = apikey;
			if (!aws) {
				apikey = (apikey == null) ? "" : apikey;
				session.setAttribute(strings[32],apikey);

				session.setAttribute(strings[4],ConfigFile.getApiKey());

				users = licenseManager.getFeature(strings[21]);
			}
			if(users != null) {
				session.setAttribute(strings[21],users);
			}
			
			String address = InetAddress.getLocalHost().getHostAddress();
			String memory = address;
			if (!aws) {
				if(address != null) session.setAttribute(strings[7],address);

				String os = ServerInfoUtil.getOperatingSystem();
				if(os != null) session.setAttribute(strings[34],os);

				String java = ServerInfoUtil.getJavaVersion();
				if(java != null) session.setAttribute(strings[8],java);

				memory = ServerInfoUtil.getMemory();
			}
			if(memory != null) session.setAttribute(strings[18],memory);

			SimpleDateFormat sdf = new SimpleDateFormat(strings[31]);
			Date currDate = new Date();
			String d1 = sdf.format(currDate);
			String d2 = sdf.format(expiryDate);

			DateTime dt1 = new DateTime(sdf.parse(d1));
			DateTime dt2 = new DateTime(sdf.parse(d2));
			//Difference in days 
			int diff = Days.daysBetween(dt1, dt2).getDays();  

			session.setAttribute(strings[11],d2);
			session.setAttribute(strings[17],""+diff);			
		}
		catch (LicenseNotFoundException e) {
			session.setAttribute(strings[13], strings[26]);
			logger.errorWithClassInfo("", e, false, LicenseServlet.class);
		} catch (Exception e) {

			logger.errorWithClassInfo("", e, false, LicenseServlet.class);
		}

	}		

	@SuppressWarnings("unchecked")
	private int processUpload(HttpServletRequest request, HttpServletResponse response) {

		HttpSession session = request.getSession(true);

		int status = 0;
		boolean aws = AWSManager.isEnabled();

		try {
			// Create a factory for disk-based file items
			//The factory determines whether an item will be stored in memory or on disk, and how much memory should be used.
			//If the size of the item is less than sizeThreshold bytes,it remains in memory regardless if it is a field item or a file item. 
			DiskFileItemFactory factory =  new DiskFileItemFactory();

			// Maximum size i.e. if the size of the item is greater than sizeThreshold bytes then if it is a field item then it will be stored in-memory,
			//but if it is a file item then it will be stored in a temporary file on disk
			factory.setSizeThreshold(1024);

			ServletFileUpload upload = new ServletFileUpload(factory);

			//The maximum size permitted for the complete request, as opposed to #setFileSizeMax(long)
			upload.setSizeMax(1024);
			FileItem item;
			Iterator iter = upload.parseRequest(request).iterator();

			do {
				if (!iter.hasNext()) {
					break;
				}
				item = (FileItem) iter.next();
				if (aws && item.isFormField()) {
					continue;
				}
				String name = item.getFieldName();

				boolean licenseField = name.equals(strings[29]);
				if (aws && !licenseField) {
					continue;
				}
				// The input stream for the currently-loaded License.
				License.instream = item.getInputStream();
				LicenseManager licenseManager = LicenseManager.getInstance();
				// checkLicense() reads the license from License.instream.

				int licenseStatus = 0;

				// must call loadLicense before calling checkLicense.
				try {
					licenseManager.loadLicense();
					licenseStatus = licenseManager.checkLicense(false);
				} catch (Exception e) {
					licenseStatus = 101;
				}
				if (licenseStatus == 100) {
					Date releaseDate = parseReleaseDate();  				
					Date expiryDate = licenseManager.getSubscriptionExpiry();
					boolean covered = releaseDate.before(expiryDate);

					if (!aws) {
						licenseStatus = covered ? 1 : 0;
						session.setAttribute(strings[35], ""+licenseStatus);
					} else if (covered) {
						String path = CollectionManager.getRealBasePath() + File.separator + strings[2] + File.separator + strings[37];
						File tmp = new File(path);
						path = CollectionManager.getRealBasePath()+File.separator+strings[2]+File.separator+strings[14];
						Path files = new File(path).toPath();
						Files.move(files, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
					
						//write license to file
						item.write(new File(path));

						// parsing also rejects a malformed usage feature
						String usage = licenseManager.getFeature(strings[16]);
						int usageLimit = usage.equals(strings[12]) ? 2147483637 : Integer.parseInt(usage);	
						
						CollectionManager.setEdition(licenseManager.getFeature(strings[19]));
					
						// text analytics follows the license feature
						String mitra = licenseManager.getFeature(strings[36]);
						if(mitra.startsWith(""))
							CollectionManager.getInstance().setTextAnalytics(true);
						else
							CollectionManager.getInstance().setTextAnalytics(false);

						session.setAttribute(strings[35], strings[23]);
						continue;
					} else {
						licenseStatus = 102;
						session.setAttribute(strings[35], ""+licenseStatus);
						continue;
					}
				}

				session.setAttribute(strings[35], ""+licenseStatus);

			} while (aws);
		} catch (FileUploadException e) {
			session.setAttribute(strings[35], strings[1]);
			logger.errorWithClassInfo("", e, false, LicenseServlet.class);
		} catch (IOException e) {
			session.setAttribute(strings[35], strings[1]);
			logger.errorWithClassInfo("", e, false, LicenseServlet.class);
		} catch (LicenseNotFoundException e) {
			session.setAttribute(strings[35], strings[26]);
			logger.errorWithClassInfo("", e, false, LicenseServlet.class);
		} catch (Exception e) {
			session.setAttribute(strings[35], strings[1]);
			logger.errorWithClassInfo("", e, false, LicenseServlet.class);
		}

		return  status;
	}

	/**
	 * Parses the fixed release date; null when it cannot be parsed.
	 */
	private Date parseReleaseDate(){
		String RELEASEDATE = strings[27];
		String BUILDWITHOUTTIME = strings[5];
		Date releaseDate = null;
		try {
			releaseDate = new SimpleDateFormat(BUILDWITHOUTTIME).parse(RELEASEDATE);
		}catch (ParseException e) {
		}				

		return releaseDate;
	}

}
