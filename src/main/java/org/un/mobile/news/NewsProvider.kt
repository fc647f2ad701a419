package org.un.mobile.news
