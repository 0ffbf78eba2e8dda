package com.lansalor.allatin;

import app.admin.can.core.Kit;

/**
 * The crash-reporting kit, started by Bootstrap.init before the analytics kit. What it records is
 * written through AppLog.
 */
public class ClientConfig extends Kit {}
