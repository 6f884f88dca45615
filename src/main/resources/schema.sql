create table if not exists t_workflow_step_users (
	f_step_id integer,
	f_handler_id varchar(255),
	f_workflow_id varchar(255)
);
