<?xml version="1.0" encoding="UTF-8"?>
<!-- The default result template of SearchServlet: the search form and one entry for each hit. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:template match="/results">
		<html>
			<head><title>Search: <xsl:value-of select="@query"/></title></head>
			<body>
				<form action="search" method="get">
					<input type="text" name="query" value="{@query}"/>
					<input type="submit" value="Search"/>
				</form>
				<p><xsl:value-of select="@total"/> results</p>
				<xsl:for-each select="result">
					<div class="result">
						<a href="{url}"><xsl:value-of select="title"/></a>
						<p><xsl:value-of select="summary"/></p>
						<small><xsl:value-of select="url"/> - <xsl:value-of select="collection"/></small>
					</div>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
