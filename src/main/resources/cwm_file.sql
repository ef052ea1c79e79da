create sequence if not exists seq_cwm_file;
create table if not exists cwm_file (
	fileid number(10) primary key,
	filename varchar2(256),
	filetype varchar2(32),
	filelocation varchar2(1024),
	filesize number(19),
	finalname varchar2(256),
	edition number(10),
	is_valid number(1)
);
