/*
 * Empty REST controller bean that declares no request mappings.
 */
package org.springframework.cloud.consul.config.controller;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConfigBaseController {

}
