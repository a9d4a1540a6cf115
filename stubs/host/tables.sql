# Host stand-in: the content server's own tables, only the columns the folders component reads or writes.
CREATE TABLE Config (
	dSection VARCHAR(50),
	dName VARCHAR(100),
	dVersion VARCHAR(50),
	dValue VARCHAR(255)
)
;
CREATE TABLE Counters (
	dCounterName VARCHAR(50) NOT NULL PRIMARY KEY,
	dNextIndex INTEGER
)
;
CREATE TABLE Revisions (
	dID INTEGER NOT NULL PRIMARY KEY,
	dDocName VARCHAR(100),
	dRevClassID INTEGER,
	dRevisionID INTEGER,
	dRevLabel VARCHAR(10),
	dDocTitle VARCHAR(255),
	dDocType VARCHAR(30),
	dDocAuthor VARCHAR(50),
	dSecurityGroup VARCHAR(30),
	dDocAccount VARCHAR(30),
	dCreateDate TIMESTAMP,
	dInDate TIMESTAMP,
	dOutDate TIMESTAMP,
	dReleaseDate TIMESTAMP,
	dStatus VARCHAR(20),
	dReleaseState CHAR(1),
	dProcessingState CHAR(1),
	dIndexerState CHAR(1),
	dPublishType CHAR(1),
	dPublishState CHAR(1),
	dIsCheckedOut CHAR(1),
	dCheckoutUser VARCHAR(50),
	dRevRank INTEGER,
	dWebExtension VARCHAR(255),
	dRendition1 CHAR(1)
)
;
CREATE TABLE Documents (
	dDocID INTEGER NOT NULL PRIMARY KEY,
	dID INTEGER,
	dIsPrimary CHAR(1),
	dIsWebFormat CHAR(1),
	dOriginalName VARCHAR(255),
	dFormat VARCHAR(80),
	dExtension VARCHAR(255),
	dFileSize INTEGER
)
;
CREATE TABLE DocMeta (
	dID INTEGER NOT NULL PRIMARY KEY,
	xComments VARCHAR(255)
)
;
CREATE TABLE DocMetaDefinition (
	dName VARCHAR(50) NOT NULL PRIMARY KEY,
	dType VARCHAR(30),
	dCaption VARCHAR(100),
	dIsRequired CHAR(1),
	dIsEnabled CHAR(1),
	dIsSearchable CHAR(1),
	dIsOptionList CHAR(1),
	dDefaultValue VARCHAR(255),
	dOptionListKey VARCHAR(255),
	dOptionListType VARCHAR(30),
	dOrder INTEGER
)
;
# The host's standard custom field.
INSERT INTO DocMetaDefinition (dName, dType, dCaption, dIsRequired, dIsEnabled, dIsSearchable, dIsOptionList, dOrder)
	VALUES ('xComments', 'Memo', 'Comments', '0', '1', '1', '0', 1)
;
CREATE TABLE OptionsList (
	dKey VARCHAR(255),
	dOption VARCHAR(255)
)
;
CREATE TABLE DocTypes (
	dDocType VARCHAR(30) NOT NULL PRIMARY KEY,
	dDescription VARCHAR(80)
)
;
# The host's standard document type (the check-in default).
INSERT INTO DocTypes (dDocType, dDescription) VALUES ('Document', 'Document')
;
CREATE TABLE Users (
	dName VARCHAR(50) NOT NULL PRIMARY KEY
)
;
CREATE TABLE ArchiveHistory (
	dActionDate TIMESTAMP,
	dActionMillis INTEGER,
	dID INTEGER,
	dDocTitle VARCHAR(255)
)
;
CREATE TABLE WorkflowHistory (
	dActionDate TIMESTAMP,
	dActionMillis INTEGER,
	dDocTitle VARCHAR(255)
)
;
