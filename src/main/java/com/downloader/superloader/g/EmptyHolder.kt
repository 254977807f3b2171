/*
 * Declares an empty class with no members or behavior.
 */
package com.downloader.superloader.g

class EmptyHolder
