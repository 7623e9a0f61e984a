package com.dalteria.parser.pdf;

public class PDFLine 
{
    private String content;
    private boolean bold = false;
    private float fontSize = 0.0f;
    private String fontLine;

    /**
     * @return the fontLine
     */
    public String getFontLine() {
        return fontLine;
    }

    /**
     * @param fontLine the fontLine to set
     */
    public void setFontLine(String fontLine) {
        this.fontLine = fontLine;
    }
	
    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the bold
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * @param bold the bold to set
     */	
    public void setBold(boolean bold) {
        this.bold = bold;
    }

    /**
     * @return the fontSize
     */
    public float getFontSize() {
        return fontSize;
    }

    /**
     * @param fontSize the fontSize to set
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

}
