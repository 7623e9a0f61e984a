package com.dalteria.scanner.storm;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.ocr.OCRConfiguration;
import com.dalteria.parser.DocumentParser;
import com.dalteria.parser.aperture.ApertureAutoParser;
import com.dalteria.parser.excel.ExcelDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser;
import com.dalteria.parser.html.HTMLDocumentParser2;
import com.dalteria.parser.image.ImageParser;
import com.dalteria.parser.pdf.PDFDocumentParser;
import com.dalteria.parser.ppt.PPTDocumentParser;
import com.dalteria.parser.text.TextDocumentProcessor;
import com.dalteria.parser.tika.AutoParser;
import com.dalteria.parser.word.WordDocumentParser;
import com.dalteria.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

public class ParserDetector {
	private File file = null;
	private DocumentParser documentParser = null;
	private Hashtable parserProperties = null;
	private boolean usesOcr = false;
	private SBLogger logger = LogManager.getLogger(formatKeys[16]);

	public ParserDetector(File file, Hashtable paramsHashTable) {
		this.file = file;
		parserProperties = paramsHashTable;
	}

	/**
	 * Gets a parser instance based on document type
	 */
	public DocumentParser getDocumentParser() {
		String documentType = Helper.getFormat(file);
		String defaultEncoding = formatKeys[29];
		try {
			URL fileURL = file.toURL();
			if (documentType.equals(formatKeys[42])) {
				StringWriter buffer = new StringWriter();
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), defaultEncoding));
				String inputLine = "";
				while ((inputLine = in.readLine()) != null) {
					buffer.write(inputLine + "\n");
				}
				in.close();
				try{
					// Try HTMLDocumentParser2 first and fall back to HTMLDocumentParser on failure
					documentParser = new HTMLDocumentParser2(buffer.toString(), defaultEncoding);
					documentParser.setProperty((Properties) this.parserProperties.get(formatKeys[42]));
				}catch(Exception e){
					documentParser = new HTMLDocumentParser(buffer.toString(), defaultEncoding);
					documentParser.setProperty((Properties) this.parserProperties.get(formatKeys[42]));
				}
			}else if (documentType.equals(formatKeys[15])) {
				documentParser = new PDFDocumentParser(fileURL, defaultEncoding);
			} else if (documentType.equals(formatKeys[10])) {
				if(Helper.getExt(file).endsWith(formatKeys[30])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[35])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[57])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[4])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[19])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[9])){
					documentParser = new AutoParser(fileURL);
				}else {
					documentParser = new WordDocumentParser(fileURL, defaultEncoding);
				}                
            } else if (documentType.equals(formatKeys[31])) {
				if(Helper.getExt(file).endsWith(formatKeys[7])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[0])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[43])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[24])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[36])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[61])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[1])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[60])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[39])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[48])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[11])){
					documentParser = new AutoParser(fileURL);
				}else {
					documentParser = new ExcelDocumentParser(fileURL, defaultEncoding);
				}  
			}  else if (documentType.equals(formatKeys[47])) {
				if(Helper.getExt(file).endsWith(formatKeys[6])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[55])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[20])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[21])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[27])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[34])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[37])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[23])){
					documentParser = new AutoParser(fileURL);
				}else if(Helper.getExt(file).endsWith(formatKeys[59])){
					documentParser = new AutoParser(fileURL);
				}else {
					documentParser = new PPTDocumentParser(fileURL, defaultEncoding);
				}
            } else if (documentType.equals(formatKeys[26])) {
				documentParser = new AutoParser(fileURL);
            } else if (documentType.equals(formatKeys[40])) {
				documentParser = new TextDocumentProcessor(fileURL, defaultEncoding);
            } else if (documentType.equals(formatKeys[38])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[22])) {
				documentParser = new ApertureAutoParser(fileURL);
            }else if (documentType.equals(formatKeys[56])) {
            	usesOcr = true;
            	/**
            	 * If tesseract is not available any image content cannot be read. 
            	 */
            	if(OCRConfiguration.isTesseractAvailable()) {
            		 documentParser = new ImageParser(fileURL);
            	} else {
            		documentParser = new AutoParser(fileURL);
            	}           
			} else if (documentType.equals(formatKeys[53])) {
				usesOcr = true;
            	/**
            	 * If tesseract is not available any image content cannot be read. 
            	 */
            	if(OCRConfiguration.isTesseractAvailable()) {
            		documentParser = new ImageParser(fileURL);
            	} else {
            		documentParser = new AutoParser(fileURL);
            	}
            }else if (documentType.equals(formatKeys[18])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[8])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[3])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[49])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[51])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[2])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[33])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[32])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[52])){
            	documentParser = new AutoParser(fileURL);	
            }else if (documentType.equals(formatKeys[58])){
            	documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[14])) {
            	documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[44])) {
            	documentParser = new ApertureAutoParser(fileURL);
            } else if (documentType.equals(formatKeys[17])) {
            	usesOcr = true;
            	/**
            	 * If tesseract is not available any image content cannot be read. 
            	 */
            	if(OCRConfiguration.isTesseractAvailable()) {
            		documentParser = new ImageParser(fileURL);
            	} else {
            		documentParser = new AutoParser(fileURL);
            	}
			}else if (documentType.equals(formatKeys[5])) {
				usesOcr = true;
            	/**
            	 * If tesseract is not available any image content cannot be read. 
            	 */
            	if(OCRConfiguration.isTesseractAvailable()) {
            		documentParser = new ImageParser(fileURL);
            	} else {
            		documentParser = new AutoParser(fileURL);
            	}
			}else if (documentType.equals(formatKeys[28])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[13])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[46])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[12])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[50])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[41])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[54])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[25])) {
				documentParser = new AutoParser(fileURL);
            }else if (documentType.equals(formatKeys[45])) {
				documentParser = new AutoParser(fileURL);
            }
		} catch (FileNotFoundException e) {
			logger.errorWithClassInfo("", e, false, ParserDetector.class);
		} catch (IOException e) {
			logger.errorWithClassInfo("", e, false, ParserDetector.class);
		} catch (Exception e) {
			logger.errorWithClassInfo("", e, false, ParserDetector.class);
		}
		return documentParser;
	}

	public File getFile() {
		return file;
	}

	public void close() {
		if (documentParser != null) {
			documentParser.close();
		}
	}

	public void setFile(File file) {
		this.file = file;
	}

	private static final String[] formatKeys;

	static {
		String[] decoded = new String[62];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0004';
		int pos = -1;
		int seed = 69;
		boolean secondBlock = false;
		// Each chunk is prefixed by its length; chars are XOR-ed with the seed and a 7-step key
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 84;
					break;
				case 1:
					mask = 235;
					break;
				case 2:
					mask = 151;
					break;
				case 3:
					mask = 184;
					break;
				case 4:
					mask = 119;
					break;
				case 5:
					mask = 46;
					break;
				default:
					mask = 156;
					break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\u0003';
			pos = -1;
			seed = 183;
			secondBlock = true;
		}
		formatKeys = decoded;
	}

}
