<?xml version="1.0" encoding="UTF-8"?>
<!-- Audit report: the report header and one table row per audited action. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:template match="/root">
        <html>
            <head>
                <title><xsl:value-of select="itemName"/></title>
                <style type="text/css"><xsl:value-of select="styles"/></style>
            </head>
            <body>
                <h1>Audit report: <xsl:value-of select="itemName"/></h1>
                <table class="summary">
                    <tr><td>Server</td><td><xsl:value-of select="itemAddress"/></td></tr>
                    <tr><td>Created by</td><td><xsl:value-of select="userName"/></td></tr>
                    <tr><td>Created</td><td><xsl:value-of select="generationDate"/></td></tr>
                    <tr><td>Actions in report</td><td><xsl:value-of select="reportItemCount"/> of <xsl:value-of select="totalItemCount"/></td></tr>
                </table>
                <table>
                    <tr><th>Date</th><th>Action</th><th>User</th><th>Client host</th><th>Result</th><th>Information</th></tr>
                    <xsl:for-each select="actions">
                        <tr>
                            <td><xsl:value-of select="date"/></td>
                            <td><xsl:value-of select="action"/></td>
                            <td><xsl:value-of select="user"/></td>
                            <td><xsl:value-of select="clientHost"/></td>
                            <td><xsl:value-of select="result"/></td>
                            <td><xsl:value-of select="extraInformation"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
