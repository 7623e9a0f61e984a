/*
 * Wraps each incoming HTTP request in a SanitizeRequestWrapper, built with this filter, before
 * passing it down the chain. The response passes through untouched, and init and destroy only
 * write log messages.
 */
package com.dalteria.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Filter to clean request parameters
 *
 */
public class SanitizeFilter implements Filter {
	
	/**
	 * The logger name is read from the static table, which is filled at class loading before this
	 * instance field runs.
	 */
	private SBLogger logger=LogManager.getLogger(SanitizeFilter.strings[2]);

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
		// The cast requires an HTTP request; any other ServletRequest fails with
		// ClassCastException before the chain runs.
		chain.doFilter(new SanitizeRequestWrapper(this, (HttpServletRequest)request), response);
	}

	@Override
	public void init(final FilterConfig config) throws ServletException {
		logger.info(strings[0]);
	}
	
	@Override
	public void destroy() {
		logger.info(strings[1]);
	}

	
/**
 * Fills the three-entry table once at class loading; the logger name and both lifecycle messages
 * are read from it by index.
 */
private static final String[] strings;static{String[]decoded=new String[3];int index=0;String source="";int sourceLength="".length();char chunk=22;int pos=-1;outer:while(true){pos++;char[]chars=source.substring(pos,pos+chunk).toCharArray();int charsLength=chars.length;char[]chars1=chars;int seed=69;int k=0;while(true){int len=charsLength;char[]chars2=chars1;int seed2=seed;charsLength=len;if(len<=k){String decodedPiece=(new String(chars1)).intern();int unusedLen=charsLength;decoded[index++]=decodedPiece;if((pos+=chunk)<sourceLength){chunk=source.charAt(pos);break;}strings=decoded;break outer;}char[]chars3=chars1;int xorSeed=seed;int k2=k;char ch=chars3[k2];int mask;switch(k%7){case 0:mask=179;break;case 1:mask=75;break;case 2:mask=250;break;case 3:mask=91;break;case 4:mask=106;break;case 5:mask=213;break;default:mask=97;break;}chars3[k2]=(char)(ch^(xorSeed^mask));k++;}}}

}
