-- Seed for stubserver.ReplacementServer: the store's tables and a small company's data.
-- Run once into a fresh store (<dataDir>/store.db) when the server starts on a data dir without one.
--
-- Company: companyid 7, "Kestrel Field Services".
-- Users (log in with username / password / pin):
--   engineer1 / pass1 / pin 0   (userid 1, Alex Turner: has jobs)
--   engineer2 / pass2 / pin 0   (userid 2, Sam Price)
-- Jobs: server job-table ids 501.., eids 1001.., sigids 9001..
--   user 1 open: 1001, 1002, 1003 (status "Awaiting Parts" stays on the device)
--   earlier (finished) jobs: 1004 at site 201, 1005 at site 203
--   nobody has yet: 1006, 1007; user 2 open: 1008
-- No value holds an apostrophe: the app puts some of them into SQL unescaped.

CREATE TABLE company (companyid INTEGER PRIMARY KEY, companyname TEXT, status TEXT, mode TEXT,
  currentversion TEXT, use_ref1_for_pdf TEXT, see_all_jobs TEXT, email_cust TEXT, showadd TEXT,
  showmileage TEXT, showcustomers TEXT, autofill TEXT, post_jobsheet_email_status TEXT,
  show_appointment_mob TEXT, docson TEXT, parts_details TEXT, worktype_notes TEXT,
  allow_mob_new_jobs TEXT, riskturnedon TEXT,
  ref1 TEXT, ref2 TEXT, ref3 TEXT, ref4 TEXT, ref5 TEXT, ref6 TEXT, ref7 TEXT, ref8 TEXT);
CREATE TABLE users (id INTEGER PRIMARY KEY, companyid INTEGER, username TEXT, password TEXT,
  pin INTEGER, fullname TEXT, status TEXT, config_update TEXT DEFAULT 'N');
CREATE TABLE customers (id INTEGER PRIMARY KEY, companyid INTEGER, companyname TEXT, email TEXT);
CREATE TABLE sites (id INTEGER PRIMARY KEY, companyid INTEGER, cid INTEGER, sitename TEXT,
  add1 TEXT, add2 TEXT, add3 TEXT, add4 TEXT, postcode TEXT, contactname TEXT, phone TEXT,
  mobile TEXT, email TEXT, notes TEXT);
CREATE TABLE jobstatus (id INTEGER PRIMARY KEY, companyid INTEGER, description TEXT, action TEXT,
  addmessage TEXT, shouldStayOnMobile INTEGER);
CREATE TABLE worktypes (id INTEGER PRIMARY KEY, companyid INTEGER, description TEXT);
CREATE TABLE templates (id INTEGER PRIMARY KEY, companyid INTEGER, templatename TEXT);
CREATE TABLE refgroups (id INTEGER PRIMARY KEY, companyid INTEGER, groupname TEXT, questiongrouptype INTEGER);
CREATE TABLE reffields (id INTEGER PRIMARY KEY, groupid INTEGER, refid INTEGER, referencename TEXT,
  mandatory TEXT, yesno TEXT);
-- Job fields left NULL come from the job's customer and site when jobs go down.
CREATE TABLE jobs (id INTEGER PRIMARY KEY, eid INTEGER UNIQUE, companyid INTEGER, userid INTEGER,
  cid INTEGER, siteid INTEGER, custcontact TEXT, custname TEXT, add1 TEXT, add2 TEXT, town TEXT,
  county TEXT, postcode TEXT, tel TEXT, mobile TEXT, custemail TEXT, sitename TEXT, sitecontact TEXT,
  sitenotes TEXT, ref1 TEXT, ref2 TEXT, ref3 TEXT, ref4 TEXT, ref5 TEXT, ref6 TEXT, ref7 TEXT, ref8 TEXT,
  quotecom TEXT, jobcomm TEXT, internalnotes TEXT, status TEXT, appointmentdate TEXT, jobsheetid TEXT,
  sigid INTEGER, localeid TEXT, uploaded INTEGER DEFAULT 0, jobsheet_made INTEGER DEFAULT 0,
  risk_made INTEGER DEFAULT 0, completed INTEGER DEFAULT 0, lastrow TEXT);
-- Office instructions about jobs on the device (sync_download_leadChange); type 'NO' or a local eid.
CREATE TABLE instructions (id INTEGER PRIMARY KEY, jobid INTEGER, instruction TEXT, newsigid TEXT,
  type TEXT DEFAULT 'NO', delivered INTEGER DEFAULT 0);
CREATE TABLE parts (id INTEGER PRIMARY KEY, jobid INTEGER, description TEXT, quantity TEXT);
CREATE TABLE mileage (id INTEGER PRIMARY KEY, jobid INTEGER, mileage TEXT, traveltime TEXT, name TEXT);
CREATE TABLE answers (id INTEGER PRIMARY KEY, jobid INTEGER, groupid INTEGER, refid INTEGER,
  description TEXT, mandatory TEXT, yesno TEXT, UNIQUE (jobid, groupid, refid));
-- Photos (kind 'photo') and risk signatures (kind 'risksig') kept under <dataDir>/jobs/<eid>/.
CREATE TABLE files (id INTEGER PRIMARY KEY, jobid INTEGER, kind TEXT, name TEXT, title TEXT,
  UNIQUE (jobid, kind, name));
-- Whole databases sent by fileup.aspx, kept as <dataDir>/databases/<name>.
CREATE TABLE uploads (name TEXT PRIMARY KEY, companyid TEXT, size INTEGER, received TEXT);

INSERT INTO company VALUES (7, 'Kestrel Field Services', 'Active', 'LIVE', '1.0', 'N',
  'N', 'Y', 'Y', 'N', 'Y', 'N', 'Y', 'Y', 'Y', 'N', 'Y', 'Y', 'Y',
  'Order No', 'Contract', 'Priority', 'Asset No', 'Floor', 'Room', 'Access Code', 'tbd');

INSERT INTO users VALUES (1, 7, 'engineer1', 'pass1', 0, 'Alex Turner', 'Active', 'N');
INSERT INTO users VALUES (2, 7, 'engineer2', 'pass2', 0, 'Sam Price', 'Active', 'N');

INSERT INTO customers VALUES (101, 7, 'Northgate Housing', 'office@northgate.example');
INSERT INTO customers VALUES (102, 7, 'Riverside Dental Practice', 'admin@riverside.example');
INSERT INTO customers VALUES (103, 7, 'Hilltop School', 'bursar@hilltop.example');

INSERT INTO sites VALUES (201, 7, 101, 'Northgate House', '12 Mill Lane', 'Northgate', 'Leeds', 'West Yorkshire', 'LS1 4AB', 'Jo Walsh', '0113 496 0001', '07700 900001', 'jo@northgate.example', 'Keys at reception');
INSERT INTO sites VALUES (202, 7, 101, 'Canal Court', '3 Canal Street', '', 'Leeds', 'West Yorkshire', 'LS2 7CD', 'Pat Green', '0113 496 0002', '07700 900002', '', 'Boiler room in basement');
INSERT INTO sites VALUES (203, 7, 102, 'Riverside Surgery', '45 River Road', 'Kirkstall', 'Leeds', 'West Yorkshire', 'LS5 3EF', 'Dr Ann Lee', '0113 496 0003', '', 'ann@riverside.example', '');
INSERT INTO sites VALUES (204, 7, 103, 'No Name', '8 School Hill', '', 'Otley', 'West Yorkshire', 'LS21 1GH', 'Mark Bell', '01943 496004', '', '', 'Sign in at the office');
INSERT INTO sites VALUES (205, 7, 103, 'Hilltop Sports Hall', '10 School Hill', '', 'Otley', 'West Yorkshire', 'LS21 1GJ', 'Mark Bell', '01943 496004', '', '', '');

INSERT INTO jobstatus VALUES (1, 7, 'Open', 'none', 'N', 0);
INSERT INTO jobstatus VALUES (2, 7, 'Completed', 'close', 'Y', 0);
INSERT INTO jobstatus VALUES (3, 7, 'Awaiting Parts', 'hold', 'Y', 1);
INSERT INTO jobstatus VALUES (4, 7, 'Further Work Required', 'quote', 'Y', 0);

INSERT INTO worktypes VALUES (1, 7, 'Installation');
INSERT INTO worktypes VALUES (2, 7, 'Repair');
INSERT INTO worktypes VALUES (3, 7, 'Service');
INSERT INTO worktypes VALUES (4, 7, 'Inspection');

INSERT INTO templates VALUES (11, 7, 'Standard Jobsheet');
INSERT INTO templates VALUES (12, 7, 'Gas Safety Record');

INSERT INTO refgroups VALUES (301, 7, 'Work Completed Checks', 0);
INSERT INTO refgroups VALUES (302, 7, 'Site Risk Assessment', 1);
INSERT INTO reffields VALUES (401, 301, 1, 'Appliance tested and safe', 'Y', 'Y');
INSERT INTO reffields VALUES (402, 301, 2, 'Test readings', 'Y', 'N');
INSERT INTO reffields VALUES (403, 301, 3, 'Customer advised of findings', 'N', 'Y');
INSERT INTO reffields VALUES (404, 302, 1, 'Safe access to the work area', 'Y', 'Y');
INSERT INTO reffields VALUES (405, 302, 2, 'Asbestos risk identified', 'Y', 'Y');
INSERT INTO reffields VALUES (406, 302, 3, 'Other hazards noted', 'N', 'N');

INSERT INTO jobs (id, eid, companyid, userid, cid, siteid, ref1, ref3, quotecom, jobcomm, internalnotes, status, appointmentdate, jobsheetid, sigid) VALUES
  (501, 1001, 7, 1, 101, 201, 'PO-5521', 'High', '', 'Boiler losing pressure, check & repair', 'Tenant works nights: call first', 'Open', '2025-06-02 09:00', 'Standard Jobsheet', 9001),
  (502, 1002, 7, 1, 102, 203, 'PO-5530', 'Normal', 'Quote 180.00', 'Annual service of 2 boilers', '', 'Open', '2025-06-03 13:30', 'Gas Safety Record', 9002),
  (503, 1003, 7, 1, 103, 205, '', 'Low', '', 'Replace faulty pump (part on order)', 'Pump ordered 28/05', 'Awaiting Parts', '2025-06-05 10:00', 'Standard Jobsheet', 9003),
  (506, 1006, 7, NULL, 101, 202, 'PO-5540', 'Normal', '', 'Radiator leaking in flat 4', '', 'Open', '2025-06-06 11:00', 'Standard Jobsheet', 9006),
  (507, 1007, 7, NULL, 103, 204, '', 'High', '', 'No heating in classroom 2', '', 'Open', '2025-06-04 08:30', 'Standard Jobsheet', 9007),
  (508, 1008, 7, 2, 101, 202, '', 'Normal', '', 'Landlord safety check', '', 'Open', '2025-06-03 15:00', 'Gas Safety Record', 9008);
INSERT INTO jobs (id, eid, companyid, userid, cid, siteid, jobcomm, status, appointmentdate, jobsheetid, sigid, uploaded, jobsheet_made, completed) VALUES
  (504, 1004, 7, 2, 101, 201, 'Annual service done, pressure relief valve replaced', 'Completed', '2025-03-10 10:00', 'Standard Jobsheet', 9004, 1, 1, 1),
  (505, 1005, 7, 1, 102, 203, 'Thermostat replaced in waiting room', 'Completed', '2025-04-01 14:00', 'Standard Jobsheet', 9005, 1, 1, 1);
INSERT INTO parts (jobid, description, quantity) VALUES (504, 'Pressure relief valve 15mm', '1'), (505, 'Room thermostat', '1');
