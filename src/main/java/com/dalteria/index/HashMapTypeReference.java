/*
 * Jackson type token for reading data into a raw HashMap. It also carries the collection passed
 * in.
 */
package com.dalteria.index;

import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;

class HashMapTypeReference extends TypeReference<HashMap> {
	final BaseCollection collection;
  HashMapTypeReference(BaseCollection c){
    super();
    collection = c;
  }
}
