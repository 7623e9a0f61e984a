package com.dalteria.search.ext;

class TrustAllManager {
}
