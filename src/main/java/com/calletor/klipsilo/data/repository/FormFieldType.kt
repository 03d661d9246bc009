/*
 * The kinds of form field that a field can be classified as.
 */
package com.calletor.klipsilo.data.repository

enum class FormFieldType {
    TEXT, CHECKBOX, RADIO, CHOICE, OTHER
}
