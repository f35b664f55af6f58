-- The stand-in portal's own rows: the administrator (login Administrator, empty password) in
-- the Administrators group, the Everyone group and the global objects.
INSERT INTO PTUSERS (OBJECTID, NAME, LOGINNAME, PASSWORD) VALUES (1, 'Administrator', 'Administrator', '');
INSERT INTO PTUSERGROUPS (OBJECTID, NAME) VALUES (1, 'Administrators'), (51, 'Everyone');
INSERT INTO PTUSERLINKS (USERID, GROUPID) VALUES (1, 1);
INSERT INTO PTGLOBALOBJECTS (OBJECTID, NAME) VALUES
  (10, 'Card Refresh Agent'),
  (11, 'Search Update Agent'),
  (22, 'Weekly Housekeeping Agent'),
  (102, 'Lock Manager'),
  (103, 'Audit Manager'),
  (105, 'Dynamic Membership Update Agent');
