#!/usr/bin/env python3
"""Merges the libraries' manifest entries (permissions and application components) into a copy
of the app's manifest, as Android's manifest merger would: usage merge_manifest.py APP OUT LIB..."""
import sys
import xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', TOOLS[1:-1])

app = ET.parse(sys.argv[1])
root = app.getroot()
package = root.get('package')
application = root.find('application')
names = {(e.tag, e.get(A + 'name')) for e in list(root) + list(application)}


def clean(element, lib_package):
    for e in element.iter():
        for key in [k for k in e.attrib if k.startswith(TOOLS)]:
            del e.attrib[key]
        for key, value in e.attrib.items():
            e.set(key, value.replace('${applicationId}', package))
    name = element.get(A + 'name')
    if name and name.startswith('.'):
        element.set(A + 'name', lib_package + name)
    return element


def add(parent, element, lib_package):
    if element.get(TOOLS + 'node') == 'remove':
        return
    element = clean(element, lib_package)
    key = (element.tag, element.get(A + 'name'))
    if key not in names:
        names.add(key)
        parent.append(element)
        return
    # A component declared by several libraries (ComponentDiscoveryService) gathers their
    # meta-data.
    existing = next(e for e in parent if (e.tag, e.get(A + 'name')) == key)
    known = {e.get(A + 'name') for e in existing}
    existing.extend(e for e in element if e.get(A + 'name') not in known)


for path in sys.argv[3:]:
    lib = ET.parse(path).getroot()
    lib_package = lib.get('package')
    for e in lib:
        if e.tag in ('uses-permission', 'permission'):
            add(root, e, lib_package)
    lib_application = lib.find('application')
    if lib_application is not None:
        for e in lib_application:
            add(application, e, lib_package)

app.write(sys.argv[2], encoding='utf-8', xml_declaration=True)
