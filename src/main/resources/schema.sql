-- Tables that the library reads itself, for MariaDB and PostgreSQL.
-- GMETA describes every table: flags are '0'/'1', META_NULL '1' is NOT NULL (a required param),
-- META_DEFAULT is SQL text ('' for none), and no column is NULL. A request's params carry its locale
-- under i18n, so META_I18N takes a locale too (anything but '1' is not an i18n field).
CREATE TABLE IF NOT EXISTS GMETA (
  META_TABLE VARCHAR(32) NOT NULL,
  META_FIELD VARCHAR(32) NOT NULL,
  META_ALIAS VARCHAR(32) NOT NULL,
  META_NAME VARCHAR(64) NOT NULL DEFAULT '',
  META_TYPE VARCHAR(32) NOT NULL DEFAULT 'VARCHAR(32)',
  META_NULL VARCHAR(1) NOT NULL DEFAULT '0',
  META_I18N VARCHAR(8) NOT NULL DEFAULT '0',
  META_PKEY VARCHAR(1) NOT NULL DEFAULT '0',
  META_WIDTH VARCHAR(8) NOT NULL DEFAULT '',
  META_DEFAULT VARCHAR(64) NOT NULL DEFAULT '',
  META_SORT VARCHAR(8) NOT NULL DEFAULT '',
  PRIMARY KEY (META_TABLE, META_ALIAS)
);

CREATE TABLE IF NOT EXISTS FIELD (
  FIELD_URI VARCHAR(64) NOT NULL,
  FIELD_ALIAS VARCHAR(32) NOT NULL,
  FIELD_SORT INTEGER DEFAULT 0,
  PRIMARY KEY (FIELD_URI, FIELD_ALIAS)
);

CREATE TABLE IF NOT EXISTS PARAM (
  PARAM_KEY VARCHAR(32) NOT NULL,
  PARAM_VAL VARCHAR(255) NOT NULL,
  PRIMARY KEY (PARAM_KEY)
);

CREATE TABLE IF NOT EXISTS ACTION (
  ACT_APP VARCHAR(16) NOT NULL,
  ACT_URI VARCHAR(128) NOT NULL,
  ACT_PAGE VARCHAR(32) NOT NULL,
  ACT_STATE VARCHAR(1) NOT NULL DEFAULT '1',
  ACT_MARK VARCHAR(1) NOT NULL DEFAULT '0',
  ACT_PERMIT VARCHAR(500),
  PRIMARY KEY (ACT_APP, ACT_URI)
);

CREATE TABLE IF NOT EXISTS PAGE (
  PAGE_APP VARCHAR(16) NOT NULL,
  PAGE_ID VARCHAR(32) NOT NULL,
  PAGE_NAME_ZH VARCHAR(64) NOT NULL DEFAULT '',
  PAGE_NAME_EN VARCHAR(64) NOT NULL DEFAULT '',
  PAGE_ROUTE VARCHAR(128) NOT NULL,
  PRIMARY KEY (PAGE_APP, PAGE_ID)
);

CREATE TABLE IF NOT EXISTS ROLE (
  ROLE_APP VARCHAR(16) NOT NULL,
  ROLE_COMP VARCHAR(32) NOT NULL,
  ROLE_DUTY VARCHAR(32) NOT NULL,
  ROLE_PAGE VARCHAR(32) NOT NULL,
  PAGE_ACTION INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (ROLE_APP, ROLE_COMP, ROLE_DUTY, ROLE_PAGE, PAGE_ACTION)
);

DELETE FROM GMETA WHERE META_TABLE IN ('FIELD', 'PARAM', 'ACTION', 'PAGE', 'ROLE');

INSERT INTO GMETA (META_TABLE, META_FIELD, META_ALIAS, META_NAME, META_TYPE, META_NULL, META_I18N, META_PKEY, META_WIDTH, META_DEFAULT, META_SORT) VALUES
('FIELD', 'FIELD_URI', 'fieldUri', 'Uri', 'VARCHAR(64)', '1', '0', '1', '120', '', '1'),
('FIELD', 'FIELD_ALIAS', 'fieldAlias', 'Alias', 'VARCHAR(32)', '1', '0', '1', '100', '', '2'),
('FIELD', 'FIELD_SORT', 'fieldSort', 'Sort', 'INTEGER', '0', '0', '0', '60', '0', '3'),
('PARAM', 'PARAM_KEY', 'paramKey', 'Key', 'VARCHAR(32)', '1', '0', '1', '100', '', '1'),
('PARAM', 'PARAM_VAL', 'paramVal', 'Value', 'VARCHAR(255)', '1', '0', '0', '200', '', '2'),
('ACTION', 'ACT_APP', 'actApp', 'App', 'VARCHAR(16)', '1', '0', '1', '80', '', '1'),
('ACTION', 'ACT_URI', 'actUri', 'Uri', 'VARCHAR(128)', '1', '0', '1', '160', '', '2'),
('ACTION', 'ACT_PAGE', 'actPage', 'Page', 'VARCHAR(32)', '1', '0', '0', '100', '', '3'),
('ACTION', 'ACT_STATE', 'actState', 'State', 'VARCHAR(1)', '1', '0', '0', '60', '''1''', '4'),
('ACTION', 'ACT_MARK', 'actMark', 'Mark', 'VARCHAR(1)', '1', '0', '0', '60', '''0''', '5'),
('ACTION', 'ACT_PERMIT', 'actPermit', 'Permit', 'VARCHAR(500)', '0', '0', '0', '200', '', '6'),
('PAGE', 'PAGE_APP', 'pageApp', 'App', 'VARCHAR(16)', '1', '0', '1', '80', '', '1'),
('PAGE', 'PAGE_ID', 'pageId', 'Page', 'VARCHAR(32)', '1', '0', '1', '100', '', '2'),
('PAGE', 'PAGE_NAME', 'pageName', 'Name', 'VARCHAR(64)', '1', '1', '0', '160', '''''', '3'),
('PAGE', 'PAGE_ROUTE', 'pageRoute', 'Route', 'VARCHAR(128)', '1', '0', '0', '160', '', '4'),
('ROLE', 'ROLE_APP', 'roleApp', 'App', 'VARCHAR(16)', '1', '0', '1', '80', '', '1'),
('ROLE', 'ROLE_COMP', 'roleComp', 'Company', 'VARCHAR(32)', '1', '0', '1', '100', '', '2'),
('ROLE', 'ROLE_DUTY', 'roleDuty', 'Duty', 'VARCHAR(32)', '1', '0', '1', '100', '', '3'),
('ROLE', 'ROLE_PAGE', 'rolePage', 'Page', 'VARCHAR(32)', '1', '0', '1', '100', '', '4'),
('ROLE', 'PAGE_ACTION', 'pageAction', 'Rights', 'INTEGER', '1', '0', '1', '60', '0', '5');
