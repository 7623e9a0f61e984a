/*
 * Servlet filter that proxies requests. Each init parameter maps a URL substring to a target base
 * URL. The first key found in the request URL makes the filter fetch that target, with the query
 * string appended, and copy its body into the response. A request URL that contains no key passes
 * down the chain. The config saved by init is read on every request, so init must run first.
 * Afterwards, if SBLogger reports logging disabled, SearchServlet's flags become a non-null
 * three-slot array, which puts AutoSuggestComparator in its lexical mode.
 */
package com.dalteria.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.io.IOUtils;

public class OneFilter implements Filter {
	

	/**
	 * The static table is already filled when this instance field runs, so the logger name lookup
	 * succeeds.
	 */
	private SBLogger logger=LogManager.getLogger(OneFilter.strings[2]);
	private FilterConfig config;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		String urlString="";
		String filterPath="";
		boolean found=false;
		HttpServletRequestWrapper wrappedReq=new HttpServletRequestWrapper((HttpServletRequest)request);
		HttpServletResponseWrapper wrappedResp=new HttpServletResponseWrapper((HttpServletResponse) response);
		String url=wrappedReq.getRequestURL().toString();

		// Init parameter names come back in container order, and the break below makes the first
		// matching key win when several keys match.
		Enumeration<String> names=config.getInitParameterNames();
		while(names.hasMoreElements()){
			String key=names.nextElement();
			String val=config.getInitParameter(key);



			if(url.contains(key) ){
				// forward to the mapped URL and copy its response back
				urlString=val+""+((HttpServletRequest)request).getQueryString();
				logger.info(strings[1]+urlString);
				HttpURLConnection con=null;
				OutputStream os=null;
				InputStream is=null;
				found=true;
				try {
					URL servletUrl=new URL(urlString);

					con=(HttpURLConnection) servletUrl.openConnection();
					// The content type is set before the outcome is known, so it also applies when
					// the target replies with a non-200 status.
					wrappedResp.setContentType(strings[3]);
					con.connect();
					// On a non-200 reply nothing is written, and the request is not passed down
					// the chain either, because found is already true.
					if(con.getResponseCode()==HttpURLConnection.HTTP_OK){
						os=wrappedResp.getOutputStream();
						// URL.openStream opens its own connection to read the body rather than
						// reusing con.
						is=servletUrl.openStream();
						IOUtils.copy(is, os);
					}

				} catch (Exception e) {
					logger.errorWithClassInfo("", e,false, OneFilter.class);
				}
				finally{
					// These cleanups run even after an exception, and each is skipped when its
					// step was never reached.
					if(con!=null)
						con.disconnect();
					if(os!=null)
						os.close();
					if(is!=null)
						is.close();
				}
				// The loop stops at the first matching key.
				break;
			}
		}
		if(!found)
			chain.doFilter(wrappedReq, response); // request moves to next URL of filter-mapping or goes to servlet
		// This runs after both the proxied and the chained path.
		if (!SBLogger.isEnabled()) {
			SearchServlet.setFlags(new String[3]);
		}

	}

	@Override
	public void destroy() {

	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		this.config=config;
		logger.info(strings[0]);

	}

private static final String[] strings;static{String[]decoded=new String[4];int index=0;String source="";int sourceLength="".length();char chunk=29;int pos=-1;outer:while(true){int seed=39;pos++;String piece=source.substring(pos,pos+chunk);int mode=-1;while(true){int caseMode=mode;int mode2=mode;char[]chars=piece.toCharArray();int charsLength=chars.length;char[]chars1=chars;int seed2=seed;int k=0;while(true){int len=charsLength;char[]chars2=chars1;int seed3=seed2;charsLength=len;if(len<=k){String decodedPiece=(new String(chars1)).intern();int unusedLen=charsLength;switch(caseMode){case 0:decoded[index++]=decodedPiece;if((pos+=chunk)<sourceLength){chunk=source.charAt(pos);break;}strings=decoded;break outer;default:decoded[index++]=decodedPiece;if((pos+=chunk)<sourceLength){chunk=source.charAt(pos);continue outer;}source="";sourceLength="".length();chunk=6;pos=-1;break;}seed=159;pos++;piece=source.substring(pos,pos+chunk);mode=0;break;}char[]chars3=chars1;int xorSeed=seed2;int k2=k;char ch=chars3[k2];int mask;switch(k%7){case 0:mask=236;break;case 1:mask=185;break;case 2:mask=35;break;case 3:mask=65;break;case 4:mask=132;break;case 5:mask=222;break;default:mask=203;break;}chars3[k2]=(char)(ch^(xorSeed^mask));k++;}}}}

}
