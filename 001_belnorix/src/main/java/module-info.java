/**
 * Declares the belnorix module, the platform, JSON, Office-document, CSV, INI and PDF libraries it
 * reads, and the belnorix packages it exports to other modules.
 */
module belnorix {
	requires java.xml;
	requires java.sql;
	
	requires com.fasterxml.jackson.core;
	requires com.fasterxml.jackson.databind;
	

	requires org.apache.poi.poi;
	requires org.apache.poi.ooxml;
	requires org.apache.poi.ooxml.schemas;
	requires org.apache.commons.csv;
	
	
	requires ini4j;
	requires org.apache.pdfbox;
	requires org.apache.pdfbox.io;
	
	// Transitive, so every module that reads belnorix also reads java.desktop.
	requires transitive java.desktop;
	
	exports belnorix.app;
	exports belnorix.container;
	exports belnorix.exception;
	exports belnorix.util;
	exports belnorix.db.model;
	exports belnorix.db.sql;
	exports belnorix.db.sqlite;
	exports belnorix.db.mssql;
	exports belnorix.db.mysql;
	exports belnorix.db.postgresql;
	exports belnorix.db.common;
	exports belnorix.db.export;
	
	exports belnorix.model;
	exports belnorix.model.appconfig;
	
	
	exports belnorix.jobs;
	exports belnorix.jobs.interfaces;
	exports belnorix.jobs.handler;
	
	
	exports belnorix.license;
	exports belnorix.event;
	

}
