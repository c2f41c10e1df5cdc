-- Background task queue: one row a deferred change, for the technician audit OBJECT_ID. A deferred removal
-- from a group holds GROUP_DN and MEMBER_DN. STATUS: 1 queued, 2 done, 3 failed (RESULT holds the error).
CREATE TABLE ADSMBackgroundTaskQueue (TASK_QUEUE_ID BIGINT PRIMARY KEY, OBJECT_ID BIGINT, ACTION_NAME VARCHAR(1000), QUEUED_TIME BIGINT,
    SOURCE_ACTION VARCHAR(1000), GROUP_DN VARCHAR(1000), MEMBER_DN VARCHAR(1000), STATUS INT DEFAULT 1, RESULT VARCHAR(4000));
CREATE SEQUENCE ADSMBackgroundTaskQueueSeq;
INSERT INTO ADSMActions (ACTION_ID, ACTION_NAME, REPORT_ID) VALUES (501, 'Remove from all groups', 501);
INSERT INTO ADSMActions (ACTION_ID, ACTION_NAME, REPORT_ID) VALUES (502, 'Remove group from all groups', 502);
