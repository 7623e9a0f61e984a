package com.dalteria.search;

import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.sun.org.apache.regexp.internal.RE;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;
import info.monitorenter.cpdetector.io.ParsingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class HighlighterServlet extends HttpServlet {
	private static final long serialVersionUID = 1357650716730152646L;
	private CodepageDetectorProxy detector = null;
	private static final String[] strings;
	private SBLogger logger = LogManager.getLogger( strings[25]);

	public void init() throws ServletException
	{
		detector = CodepageDetectorProxy.getInstance( );
		detector.add( new ParsingDetector( false ) );
		detector.add( JChardetFacade.getInstance( ) );
		detector.add( ASCIIDetector.getInstance( ) );
	}

	public void doPost( HttpServletRequest request, HttpServletResponse response )
	{
		doGetOrPost( request, response );
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response )
	{
		doGetOrPost( request, response );
	}

	public void doGetOrPost( HttpServletRequest request, HttpServletResponse response )
	{
		try
		{
			String uid = request.getParameter( strings[6] );
			String id = request.getParameter( strings[13] );
			if ( uid != null && id != null )
			{
				CollectionManager manager = CollectionManager.getInstance( );
				Collection collection = manager.getCollection( Integer.parseInt( id ) );
				if ( collection != null )
				{
					String document_uid = collection.getDocumentUid( uid );
					if ( !document_uid.equals( "" ) )
					{
						Map document = collection.getDocumentStatus( document_uid );
						String type = mapCharsetAlias( (String) document.get( strings[15] ));
						if ( !type.equals( strings[30] ) )
						{
							return;
						}

						response.setContentType( strings[12] );
						String prefix = StringUtils.substringBeforeLast( uid, "" ) + "";

						String content;
						// remote locations are read through their URL, everything else from the file system
						if ( uid.toLowerCase( ).startsWith( strings[23] ) || uid.toLowerCase( ).startsWith( strings[11] ) )
						{
							URL url = new URL( uid );
							Charset charset = detector.detectCodepage( url );
							String encoding = strings[1];
							if ( charset != null )
							{
								encoding = charset.name( );
							}

							InputStream is = url.openStream( );
							content = IOUtils.toString( is, encoding );
							IOUtils.closeQuietly( is );
						}
						else
						{
							File file = new File( uid );
							Charset charset = detector.detectCodepage( file.toURL( ) );
							String encoding = strings[1];
							if ( charset != null )
							{
								encoding = charset.name( );
							}

							FileInputStream is = new FileInputStream( file );
							content = IOUtils.toString( is, encoding );
							IOUtils.closeQuietly( is );
						}

						StringBuffer input = request.getRequestURL( );
						String url = StringUtils.substringBeforeLast( input.toString( ), strings[18] );
						content = new RE( strings[19] ).subst( content, strings[21] + prefix + strings[26] + url + strings[3], RE.REPLACE_ALL );
						content = new RE( strings[7] ).subst( content, strings[27], RE.REPLACE_ALL );
						PrintWriter writer = response.getWriter( );
						writer.write( content );
						writer.close( );
						return;
					}

					throw new Exception( );
				}

				throw new Exception( );
			}

			throw new Exception( );
		}
		catch ( Exception e )
		{
			logger.errorWithClassInfo( "", e, false, HighlighterServlet.class );

			try
			{
				request.getRequestDispatcher( strings[24] ).forward( request, response );
				return;
			}
			catch ( ServletException e1 )
			{

			}
			catch ( IOException e2 )
			{

			}
		}
	}

	private String mapCharsetAlias( String charsetname )
	{
		String aliased_charset = "";
		if ( charsetname.equals( strings[10] ) )
		{
			aliased_charset = strings[30];
		} else
		{
			if ( charsetname.equals( strings[20] ) )
			{
				aliased_charset = strings[29];
			} else
			{
				if ( charsetname.equals( strings[14] ) )
				{
					aliased_charset = strings[0];
				} else
				{
					if ( charsetname.equals( strings[32] ) )
					{
						aliased_charset = strings[4];
					} else
					{
						if ( charsetname.equals( strings[17] ) )
						{
							aliased_charset = strings[0];
						} else
						{
							if ( charsetname.equals( strings[22] ) )
							{
								aliased_charset = strings[16];
							} else
							{
								if ( charsetname.equals( strings[2] ) )
								{
									aliased_charset = strings[8];
								} else
								{
									if ( charsetname.equals( strings[28] ) )
									{
										aliased_charset = strings[5];
									} else
									{
										if ( charsetname.equals( strings[31] ) )
										{
											aliased_charset = strings[9];
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return aliased_charset;
	}

	static
	{
		String[] decoded = new String[33];
		int count = 0;
		String packed = "";
		int packedLength = "".length( );
		char chunkLength = '\u0012';
		int position = -1;
		int key = 236;
		boolean secondPart = false;
		while ( true )
		{
			position++;
			char[] chars = packed.substring( position, position + chunkLength ).toCharArray( );
			for ( int i = 0; i < chars.length; i++ )
			{
				int mask;
				switch ( i % 7 )
				{
					case 0:
						mask = 244;
						break;
					case 1:
						mask = 49;
						break;
					case 2:
						mask = 10;
						break;
					case 3:
						mask = 88;
						break;
					case 4:
						mask = 201;
						break;
					case 5:
						mask = 36;
						break;
					default:
						mask = 126;
						break;
				}
				chars[i] = (char) ( chars[i] ^ ( key ^ mask ) );
			}
			decoded[count++] = new String( chars ).intern( );
			if ( ( position += chunkLength ) < packedLength )
			{
				// each following chunk is prefixed by its length
				chunkLength = packed.charAt( position );
				continue;
			}
			if ( secondPart )
			{
				strings = decoded;
				break;
			}
			packed = "";
			packedLength = "".length( );
			chunkLength = '\u0002';
			position = -1;
			key = 88;
			secondPart = true;
		}
	}
}
