-- PostgreSQL only, loaded after schema.sql: MariaDB's json_extract for the app permits that
-- ThirdService matches ('$.key' paths): the text of the member that the path names, or NULL.
CREATE OR REPLACE FUNCTION json_extract(text, text) RETURNS text
  AS 'SELECT CAST($1 AS json) ->> substr($2, 3)' LANGUAGE SQL IMMUTABLE;
