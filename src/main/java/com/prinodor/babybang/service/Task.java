/*
 * Immutable holder of one task's integer id.
 */
package com.prinodor.babybang.service;

/**
 * BabybangService任务列队中的任务
 */
public class Task {
	private int taskID;

	public Task(int taskID) {
		this.taskID = taskID;
	}

	public int getTaskID() {
		return taskID;
	}
}
