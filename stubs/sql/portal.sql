-- The stand-in portal's own rows: the administrator (login Administrator, empty password) in
-- the Administrators group, the Everyone group and the global objects.
INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME, PASSWORD) VALUES (1, 'Administrator', 'Administrator', '');
INSERT INTO PTUSERGROUPS (OBJECTID, NAME) VALUES (1, 'Administrators'), (51, 'Everyone');
INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (1, 1);
INSERT INTO PTGLOBALOBJECTS (OBJECTID, NAME) VALUES
  (3, 'ACL Sync Map'),
  (10, 'Card Refresh Agent'),
  (11, 'Search Update Agent'),
  (22, 'Weekly Housekeeping Agent'),
  (102, 'Lock Manager'),
  (103, 'Audit Manager'),
  (105, 'Dynamic Membership Update Agent');

-- ===== Directory: the root catalog folder 1 with the Unclassified Cards folder 2, the root admin
-- folder 1, the crawl settings =====
INSERT INTO PTFOLDERS (OBJECTID, NAME, PARENTFOLDERID) VALUES (1, 'Catalog', 0), (2, 'Unclassified Cards', 1);
INSERT INTO PTFOLDERSTATUS (OBJECTID, STATUS) VALUES (1, 0), (2, 0);
INSERT INTO PTFOLDERIDPATHS (OBJECTID, IDATLEVEL, IDATLEVEL1, IDATLEVEL2) VALUES (1, 1, 1, NULL), (2, 2, 1, 2);
INSERT INTO PTFOLDERSECURITY (OBJECTID, GROUPID, PRIVILEGE) VALUES (1, 1, 15), (2, 1, 15);
INSERT INTO PTADMINFOLDERS (OBJECTID, NAME, PARENTFOLDERID) VALUES (1, 'Admin Objects', 0);
INSERT INTO PTCRAWLERCONFIG (DEFAULTPULLINGTHREADS, DEFAULTPROCESSINGTHREADS, MINFETCHPOOLSIZE, MAXFETCHPOOLSIZE,
  MAXPROCESSPOOLSIZE, MAXFETCHQUEUEDTASKS, KEEPALIVETIMEFETCH, MAXBATCHSIZE, MAXEMPTYBATCHTIMEOUT)
  VALUES (3, 3, 1, 6, 6, 1, 20000, 100, 1200000);

-- ===== search: the searchable classes' names, the search maintenance's settings (the first run
-- repairs the index) and the search server, switched on =====
INSERT INTO PTCLASSDESCRIPTION (CLASSID, DESCRIPTION) VALUES (17, 'Folder'), (18, 'Card'), (43, 'Portlet');
INSERT INTO PTSEARCHMAINTSETTINGS (SETTINGID, INTVALUE, DATEVALUE) VALUES
  (0, -2, NULL),
  (1, 0, NULL),
  (2, NULL, CURRENT_TIMESTAMP),
  (3, NULL, CURRENT_TIMESTAMP),
  (5, 7, NULL);
INSERT INTO PTSEARCHSERVER (AVAILABLE) VALUES (1);

-- ===== weekly housekeeping and audit: the audit messages stay 7 days in the database
-- (server config 18) and archives 30 days (19); the folders' related-resource properties (71 to
-- 75) are mapped, so the housekeeping keeps their data =====
INSERT INTO PTSERVERCONFIG (PARAMID, PARAMVALUE) VALUES (18, '7'), (19, '30');
INSERT INTO PTOBJECTPROPERTYMAP (CLASSID, PROPERTYID) VALUES (17, 71), (17, 72), (17, 73), (17, 74), (17, 75);

-- ===== crawls and card refresh: server configuration parameter 32, the number of cards the card
-- refresh submits before it stores them =====
INSERT INTO PTSERVERCONFIG (PARAMID, PARAMVALUE) VALUES (32, '20');
