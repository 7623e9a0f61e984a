/*
 * Captures the generic type Map<String, String> for Jackson, keeping an AWSManager reference
 * alongside.
 */
package com.dalteria.admin;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

class StringMapTypeReference extends TypeReference<Map<String, String>> {
		
		final AWSManager manager;
		StringMapTypeReference(AWSManager manager){
			this.manager = manager;
		}
	}
