-- opAlarm schema (PostgreSQL). Names as the entities give them, typos included
-- (warn_rule_point_realation, salver_point_code_). id, create_date, modify_date and deleted come
-- from the framework's BaseEntity/BaseAuditingEntity. Run at every start, so each statement must
-- be safe to repeat.

CREATE TABLE IF NOT EXISTS warn_rule (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    rule_name_ varchar(50),
    category_ varchar(50),
    tags_ varchar(200),
    warn_desc_ varchar(500),
    warn_type_ integer,
    point_code_ varchar(120),
    point_name_ varchar(120),
    open_plant_name_ varchar(120),
    point_type_ varchar(50),
    calculate_type_ integer,
    calculate_formulas_ text,
    change_calculate_formulas_ text,
    alarm_level_ varchar(20),
    warn_variation_ integer,
    alarm_types_ text,
    multi_notification_ boolean,
    notification_id_ varchar(255),
    enabled_ boolean
);
CREATE INDEX IF NOT EXISTS idx_warn_rule_rule_name ON warn_rule (rule_name_);
CREATE INDEX IF NOT EXISTS idx_warn_rule_category ON warn_rule (category_);
CREATE INDEX IF NOT EXISTS idx_warn_rule_warn_type ON warn_rule (warn_type_);
CREATE INDEX IF NOT EXISTS idx_warn_rule_alarm_level ON warn_rule (alarm_level_);

CREATE TABLE IF NOT EXISTS warn_record (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    warn_id_ varchar(36),
    point_code_ varchar(120),
    open_plant_name_ varchar(120),
    status_ integer,
    alarm_type_ varchar(20),
    alarm_time_ bigint,
    status_begin_time_ bigint,
    status_begin_value_ varchar(255),
    status_end_time_ bigint,
    status_end_value_ varchar(255),
    finished_ boolean,
    confirmed_ boolean,
    confirm_time_ bigint,
    confirm_by_ varchar(36),
    confirm_info_ varchar(200),
    confirm_duration_ bigint,
    expire_date_ bigint,
    notification_status_ boolean
);
CREATE INDEX IF NOT EXISTS idx_warn_record_warn_id ON warn_record (warn_id_);
CREATE INDEX IF NOT EXISTS idx_warn_record_finished_status_begin_time_desc ON warn_record (finished_, status_begin_time_ DESC, warn_id_, confirmed_);

CREATE TABLE IF NOT EXISTS warn_auth (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    role_id_ varchar(255),
    warn_rule_id_ varchar(255)
);

CREATE TABLE IF NOT EXISTS warn_knowledge_group (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    name_ varchar(50),
    parent_id_ varchar(36)
);

CREATE TABLE IF NOT EXISTS warn_knowledge (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    knowledge_encode_ varchar(255),
    knowledge_title_ varchar(255),
    knowledge_detail_ text,
    group_id_ varchar(36)
);

CREATE TABLE IF NOT EXISTS warn_knowledge_relation (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    warn_id_ varchar(36),
    knowledge_code_ varchar(255)
);

CREATE TABLE IF NOT EXISTS warn_rule_point_realation (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    master_warn_id_ varchar(36),
    salver_point_code_ varchar(100),
    reference_ varchar(255)
);

CREATE TABLE IF NOT EXISTS warn_notification (
    id varchar(36) PRIMARY KEY,
    create_date timestamp,
    modify_date timestamp,
    deleted boolean DEFAULT false,
    name_ varchar(50),
    remark_ varchar(200),
    receiver_ varchar(1600),
    receiver_name_ varchar(3800),
    is_send_msg_ boolean,
    msg_category_id_ bigint,
    msg_sub_category_id_ bigint,
    msg_template_code_ varchar(255),
    is_send_email_ boolean,
    email_template_code_ varchar(255),
    is_send_sms_ boolean,
    sms_template_code_ varchar(255),
    is_send_wechatapp_ boolean,
    wechatapp_template_code_ varchar(255),
    is_send_kingsoft_ boolean,
    kingsoft_template_code_ varchar(255)
);
