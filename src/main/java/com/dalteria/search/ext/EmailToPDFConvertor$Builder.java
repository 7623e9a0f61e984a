package com.dalteria.search.ext;

import com.dalteria.index.SBLogger;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public class EmailToPDFConvertor$Builder implements ObjectBuilder<EmailToPDFConvertor>{

 
 private HttpServletRequest request;
 private OutputStream stream;
 private String attachment;
 private String emailSentDate;
 private String emailSender;
 private String emailReceiver;
 private String emailRecepientCC;
 private String emailRecepientBCC;
 private String emailSubject;
 private String emailHeader;
 private String emailContent;
 
 public HttpServletRequest getRequest_(){
   return this.request;
 }
 
 public EmailToPDFConvertor$Builder setRequest_(HttpServletRequest request){
    this.request=request;
    return this;
}
public OutputStream getStream_()
{
	return this.stream;
}
public EmailToPDFConvertor$Builder setStream_(OutputStream stream) {
	this.stream=stream;
	return this;
}
public EmailToPDFConvertor$Builder addAttachment(String caption) {
	this.attachment = caption;
	return this;
}


/**
 * @return the emailSentDate
 */
public String getEmailSentDate() {
	return emailSentDate;
}
/**
 * @param emailSentDate the emailSentDate to set
 */
public EmailToPDFConvertor$Builder setEmailSentDate(String emailSentDate) {
	this.emailSentDate = emailSentDate;
        return this;
}
/**
 * @return the emailSender
 */
public String getEmailSender() {
	return emailSender;
}
/**
 * @param emailSender the emailSender to set
 */
public EmailToPDFConvertor$Builder setEmailSender(String emailSender) {
	this.emailSender = emailSender;
        return this;
}
/**
 * @return the emailReceiver
 */
public String getEmailReceiver() {
	return emailReceiver;
}
/**
 * @param emailReceiver the emailReceiver to set
 */
public EmailToPDFConvertor$Builder setEmailReceiver(String emailReceiver) {
	this.emailReceiver = emailReceiver;
        return this;
}
/**
 * @return the emailRecepientCC
 */
public String getEmailRecepientCC() {
	return emailRecepientCC;
}
/**
 * @param emailRecepientCC the emailRecepientCC to set
 */
public EmailToPDFConvertor$Builder setEmailRecepientCC(String emailRecepientCC) {
	this.emailRecepientCC = emailRecepientCC;
        return this;
}
/**
 * @return the emailRecepientBCC
 */
public String getEmailRecepientBCC() {
	return emailRecepientBCC;
}
/**
 * @param emailRecepientBCC the emailRecepientBCC to set
 */
public EmailToPDFConvertor$Builder setEmailRecepientBCC(String emailRecepientBCC) {
	this.emailRecepientBCC = emailRecepientBCC;
        return this;
}
/**
 * @return the emailSubject
 */
public String getEmailSubject() {
	return emailSubject;
}
/**
 * @param emailSubject the emailSubject to set
 */
public EmailToPDFConvertor$Builder setEmailSubject(String emailSubject) {
	this.emailSubject = emailSubject;
        return this;
}
/**
 * @return the emailHeader
 */
public String getEmailHeader() {
	return emailHeader;
}
/**
 * @param emailHeader the emailHeader to set
 */
public EmailToPDFConvertor$Builder setEmailHeader(String emailHeader) {
	this.emailHeader = emailHeader;
        return this;
}
/**
 * @return the emailContent
 */
public String getEmailContent() {
	return emailContent;
}
/**
 * @param emailContent the emailContent to set
 */
public EmailToPDFConvertor$Builder setEmailContent(String emailContent) {
	this.emailContent = emailContent;
        return this;
}

@Override
 public EmailToPDFConvertor build() {
   int offset = EmailToPDFConvertor.getOffset();
   EmailToPDFConvertor result = new EmailToPDFConvertor(request, stream, attachment, emailSentDate, emailSender, emailReceiver, emailRecepientCC, emailRecepientBCC,emailSubject, emailHeader, emailContent);
   
    if(offset!=0){
      SBLogger.setDisabled(!SBLogger.isEnabled());
    }
  return result;
 }


}
