create table jdf_item (id bigint primary key, name varchar(64) not null);
create table jdf_sequence (name varchar(64) primary key, next_id bigint not null);
