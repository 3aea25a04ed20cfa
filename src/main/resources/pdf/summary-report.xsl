<?xml version="1.0" encoding="UTF-8"?>
<!-- Summary report: the report header and one table row per virtual service. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns="http://www.w3.org/1999/xhtml">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>
    <xsl:template match="/root">
        <html>
            <head>
                <title><xsl:value-of select="itemName"/></title>
                <style type="text/css"><xsl:value-of select="styles"/></style>
            </head>
            <body>
                <h1>Summary report: <xsl:value-of select="itemName"/></h1>
                <table class="summary">
                    <tr><td>Server</td><td><xsl:value-of select="itemAddress"/></td></tr>
                    <tr><td>Created by</td><td><xsl:value-of select="userName"/></td></tr>
                    <tr><td>Created</td><td><xsl:value-of select="generationDate"/></td></tr>
                    <tr><td>Running virts</td><td><xsl:value-of select="runningVirts"/> of <xsl:value-of select="virtsAllowedToRun"/> allowed</td></tr>
                    <tr><td>Total virts</td><td><xsl:value-of select="totalVirts"/></td></tr>
                    <tr><td>Virts in report</td><td><xsl:value-of select="reportItemCount"/> of <xsl:value-of select="totalItemCount"/></td></tr>
                </table>
                <table>
                    <tr><th>Virt</th><th>Port</th><th>Path</th><th>Status</th><th>Modified by</th><th>Last updated</th></tr>
                    <xsl:for-each select="virts">
                        <tr>
                            <td><xsl:value-of select="virtName"/></td>
                            <td><xsl:value-of select="port"/></td>
                            <td><xsl:value-of select="path"/></td>
                            <td><xsl:value-of select="status"/></td>
                            <td><xsl:value-of select="modifiedBy"/></td>
                            <td><xsl:value-of select="lastUpdated"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
